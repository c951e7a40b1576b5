/*
 * Plays a video full screen from the "url" extra of the starting intent, in a VideoView with a
 * MediaController, and shows a spinner dialog until the player reports it is prepared. A
 * background IsPlayThread polls the volatile isVideoPrepared flag, which onPrepared sets on the
 * main thread. If the flag is still false after 8 seconds, the thread posts message 6 to mHandler,
 * which stops playback, shows a timeout toast and finishes the activity. The static savedPosition
 * carries the playback point across recreation.
 */
package com.garvanex.picoen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.garvanex.util.ActivityUtil;

import java.util.Calendar;

public class VideoActivity extends FragmentActivity {
	
    /**
     * Static, so the position outlives this instance when it is recreated (e.g. rotated); onStop
     * writes it, onResume seeks to it and onDestroy clears it when the player is closed.
     */
    private static int savedPosition = 0;
    
    private static String url;
    private VideoView mVideoView;
    private ProgressDialog mProgressDialog;
    
    private IsPlayThread isPlayThread;
    private volatile boolean isVideoPrepared = false;
   
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // don't show title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //set full screen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        initProgressDialog();
        
        // The window feature and flags are set above, before the content view, because
        // requestWindowFeature fails once content has been added.
        setContentView(R.layout.video);        
        
        ActivityUtil.addActivity(this);

        // getExtras() is dereferenced directly, so the intent must carry extras holding a "url"
        // string.
        Intent intent = getIntent();
        // get video url param
        url = intent.getExtras().getString("url");
        
        // initial controller
        mVideoView = (VideoView) findViewById(R.id.video);       
        MediaController mc = new MediaController(this);    
        mVideoView.setMediaController(mc);

        mVideoView.setVideoURI(Uri.parse(url));
        // start() is called before preparation; VideoView records the request and begins playing
        // once the stream is prepared.
        mVideoView.start();       
        mVideoView.requestFocus();
        
        mProgressDialog.show();
        // IsPlayThread takes its start time in a field initializer, so the 8-second window counts
        // from this construction.
        isPlayThread = new IsPlayThread();
		new Thread(isPlayThread).start();
        
		// onPrepared runs on the main thread; setting the flag here is what ends the polling loop
		// in IsPlayThread.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mProgressDialog.dismiss();
				isVideoPrepared = true;
			}
		});
		
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false leaves the error unhandled, so VideoView's default error
				// handling applies; the timeout thread keeps running if preparation never
				// finished.
				return false;
			}
		});
    }
    
    @Override
    protected void onResume() {
        // Orientation follows the user's rotation setting, and each rotation recreates the
        // activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        
        Display display = getWindowManager().getDefaultDisplay();
        display.getWidth();
        display.getHeight();
        
        // restore previous playing position
    	mVideoView.seekTo(savedPosition);
    	// Also runs right after onCreate, when savedPosition is 0 on a first start.
    	mVideoView.start();   
    	
        super.onResume();
    }
    
	@Override
    protected void onStop() {
    	super.onStop();
    	// Playback is paused before the position is read, so the saved value matches where it
    	// halted.
    	mVideoView.pause();
    	savedPosition = mVideoView.getCurrentPosition();
    }
    
	@Override   
    public boolean onKeyDown(int keyCode, KeyEvent event) {   
        // Back finishes the activity and consumes the event by returning true; other keys get
        // default handling.
        boolean ret = true;    
        if ( keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();   
        }else {
        	ret = super.onKeyDown(keyCode, event);   
        }
        return ret;   
    }
    
	@Override
	public void onDestroy(){
		super.onDestroy();
		// isFinishing tells a real close from a recreation, so only a close discards the position.
		if (isFinishing()) {
			savedPosition = 0;
		}
		// Clearing mVideoView makes the handler's null guard drop timeout messages that arrive
		// late.
		mVideoView = null;
		mProgressDialog = null;
		isPlayThread = null;
		System.gc();
	}
	
	// initial progress dialog
    public void initProgressDialog(){		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.loading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The back key can dismiss the spinner but outside touches cannot; dismissing it does not
		// stop the timeout thread.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}
	
	// dismiss progress dialog
	public void closeProgressDialog(){
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
	}	
    
	// check if video start to stream
	class IsPlayThread implements Runnable{
		Long startMillis = Calendar.getInstance().getTimeInMillis();
		Long endMillis;

		@Override
		public void run() {
			// Busy-polls the clock: prepared at 3000 ms, the loop exits and nothing is sent;
			// unprepared at 8001 ms, it exits and sends 6.
			do{
				endMillis = Calendar.getInstance().getTimeInMillis();
			} while((!isVideoPrepared) && (endMillis - startMillis <= 8000L));
			// not prepared within 8 seconds
			if(!isVideoPrepared){
				mHandler.sendEmptyMessage(6);
			}
		}
	}
	
	// execute when timeout
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			// the timeout thread may post after onDestroy has cleared the views
			if (mVideoView == null) {
				return;
			}
			switch (msg.what) {

			case 3:
				// play timeout
				mVideoView.stopPlayback();
				if(mProgressDialog.isShowing()){
					closeProgressDialog();
					Toast.makeText(VideoActivity.this, 
	        				 getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
					finish();
				}
				break;
				
			case 6:
				// loading timeout
				mVideoView.stopPlayback();
				// Unlike the other case, this one finishes and toasts whether or not the dialog
				// was still showing.
				if(mProgressDialog.isShowing()){
					closeProgressDialog();
				}
        		Toast.makeText(VideoActivity.this, 
        				 getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
        		finish();	
				break;
			}
		}
	};
	
}
