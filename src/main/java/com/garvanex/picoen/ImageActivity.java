/*
 * Shows a swipeable gallery of images. Their URLs, captions and starting index come from intent
 * extras. A background DownloadTask caches each image on disk, decodes it into bitMapList in URL
 * order, sets isLoadingFinished and then shows the starting image. Flings and the back key are
 * ignored until that flag is set. Every touch passes through a GestureDetector first: a horizontal
 * fling calls setView, which builds a new PhotoView for the neighbouring index and wraps at both
 * ends, and the ViewFlipper animates to it. Tapping the photo toggles the counter title and the
 * bottom bar.
 */
package com.garvanex.picoen;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garvanex.definition.Constant;
import com.garvanex.model.DeviceManager;
import com.garvanex.util.ActivityUtil;
import com.garvanex.util.FileUtil;
import com.garvanex.util.ImageUtil;
import com.garvanex.viewflow.ViewFlow;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.IOException;
import java.util.ArrayList;

public class ImageActivity extends Activity implements GestureDetector.OnGestureListener {

	public static final String IMG_ARG = "imageArray";
	public static final String IMG_INDEX_ARG = "imgIndex";
	public static final String TITLE_ARG = "titleArray";
	
	/**
	 * Static, so these views are shared across the whole class; onDestroy sets them to null.
	 */
	public static TextView mActionbarTitle;
	public static TextView mImgTitle;
	
	public String[] imageArray;
	public String[] titleArray;
	
	/**
	 * Index into bitMapList and titleArray of the image on screen. It is static, so a value
	 * survives across instances until onCreate overwrites it from the extras.
	 */
	public static int imgIndex = -1;
	/**
	 * Written on the download thread and read on the UI thread, hence volatile.
	 */
	public volatile boolean isLoadingFinished = false;
	private DownloadTask mDownloadTask;
	
	/**
	 * Holds one bitmap for each entry of imageArray, in the same order, so its indexes line up
	 * with imageArray and titleArray.
	 */
	public ArrayList<Bitmap> bitMapList = new ArrayList<Bitmap>();
	public DeviceManager mDeviceManager;
	
	public ViewFlipper mViewFlipper = null;
	
	public ViewFlow mViewFlow;
	public GestureDetector mGestureDetector = null;
	public String mTitle;
	public ActionBar mActionBar;
	public RelativeLayout mRelativeLayout;
	public PhotoViewAttacher mAttacher;

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_img_view_pager);
		
		ActivityUtil.addActivity(this);
			
		mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		mImgTitle = (TextView) findViewById(R.id.img_title);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
		
		mGestureDetector = new GestureDetector(this);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		imageArray = bundle.getStringArray(IMG_ARG); 
		titleArray = bundle.getStringArray(TITLE_ARG);
		imgIndex = bundle.getInt(IMG_INDEX_ARG);
		

		mActionBar = getActionBar(); 
		if(mActionBar != null) {
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            View viewTitleBar = getLayoutInflater().inflate(R.layout.image_activity_actionbar, null);
            
            mActionBar.setCustomView(viewTitleBar, lp);
            mActionBar.setDisplayShowHomeEnabled(false); 
            mActionBar.setDisplayShowTitleEnabled(false); 
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); 
            mActionBar.setDisplayShowCustomEnabled(true); 
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
	        
            mActionbarTitle = (TextView)mActionBar.getCustomView().findViewById(R.id.actionbar_title);
		}

		mDownloadTask = new DownloadTask(this);
		mDownloadTask.execute("run downalod");
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		boolean result = true;
		// swipe right shows the previous image, swipe left the next one, once all are loaded
		int diff = (int) (e2.getX() - e1.getX());
		if (!isLoadingFinished) {
			result = false;
		} else if (diff > 120) {
			movePrevious();
		} else if (diff < -120) {
			moveNext();
		} else {
			result = false;
		}

		return result;

	}

	// Move to previous view
	private void movePrevious() {
		setView(imgIndex, imgIndex - 1);

		mViewFlipper.setInAnimation(this, R.anim.push_right_in);
		mViewFlipper.setOutAnimation(this, R.anim.push_right_out);
		mViewFlipper.showPrevious();

	}

	// Move to next view
	private void moveNext() {
		setView(imgIndex, imgIndex + 1);

		mViewFlipper.setInAnimation(this, R.anim.push_left_in);
		mViewFlipper.setOutAnimation(this, R.anim.push_left_out);
		mViewFlipper.showNext();

	}

	// To change view
	private void setView(int curr, int next) {
		

		// Wraps around at both ends. With 3 images, moving next from index 2 gives 3, which is
		// past the end, so next becomes 0. Moving previous from 0 gives -1, so next becomes 2.
		// When curr equals next, as in onPostExecute, neither branch runs.
		if (curr < next && next > getCount() - 1) {
			next = 0;
		} else if (curr > next && next < 0) {
			next = getCount() - 1;
		}

		// Keeps the flipper at no more than two children, the one on screen and the new one. The
		// flip therefore always moves from the current image to the one just added.
		if(mViewFlipper.getChildCount() > 1)
			mViewFlipper.removeViewAt(0);
		PhotoView photoView = new PhotoView(this);
		photoView.setImageBitmap(bitMapList.get(next));
		// Each image gets its own attacher so that taps on the current photo reach
		// PhotoTapListener.
		mAttacher = new PhotoViewAttacher(photoView);
		mAttacher.setOnPhotoTapListener(new PhotoTapListener());

		mViewFlipper.addView(photoView);

		imgIndex = next;
		if(mActionbarTitle != null ) {
				// The counter is set only when there is more than one image. Example: index 0 of 3
				// shows "1 of 3". With a single image the title stays empty, so PhotoTapListener
				// never toggles it.
				if(getCount() > 1)
					mActionbarTitle.setText(imgIndex+1 + " of " + getCount());
		}
		
		// There may be fewer titles than images; an index past the end of titleArray gets an empty
		// caption.
		if(imgIndex < titleArray.length) {
			mImgTitle.setText(titleArray[imgIndex]);
		} else
			mImgTitle.setText("");
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public int getCount() {
		// Returns 0 once onDestroy has cleared bitMapList.
		return (bitMapList != null) ? bitMapList.size() : 0;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event is offered to the detector before the child views, so a fling is caught even
		// over the zoomable PhotoView. When the detector consumes an event, the children don't
		// receive it.
		if (mGestureDetector != null && mGestureDetector.onTouchEvent(ev))
			return true;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Until loading completes, back returns false without finishing and without calling
			// super.
			if (isLoadingFinished) {
				finish();
				result = true;
			} else
				result = false;
		} else
			result = super.onKeyDown(keyCode, event);

		return result;

	}
	

	private class DownloadTask extends AsyncTask<String, String, String> {

		public Context cxt;

		public DownloadTask(Context context) {
			cxt = context;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// onDestroy clears the activity's fields: the task keeps its own references
			String[] imageArray = ImageActivity.this.imageArray;
			ArrayList<Bitmap> bitMapList = ImageActivity.this.bitMapList;

			// A null or empty URL array skips downloading, but the flag is still set and
			// onPostExecute still calls setView.
			if (imageArray != null && imageArray.length > 0) {

				// isCancelled() is checked before each image, so onDestroy's cancel(true) stops
				// the loop between downloads.
				for (int i = 0; i < imageArray.length && !isCancelled(); i++) {

					String fileUrl = imageArray[i];
					boolean writeFileSuccess = true;
					// The cache file name is the last path segment of the URL: ".../img/a.jpg"
					// gives "a.jpg". Two URLs that end in the same name therefore share one cache
					// file.
					String fileName = fileUrl.substring(fileUrl
							.lastIndexOf("/") + 1);

					String filePath = FileUtil.getRootPath()
							+ Constant.APP_FOLDER + Constant.CACHE_FOLDER;
					// An image that is already cached is not downloaded again; it is read from
					// disk below.
					if (!FileUtil.isFileExist(Constant.APP_FOLDER
							+ Constant.CACHE_FOLDER + fileName)) {
						try {
							ImageUtil.saveFile(
									ImageUtil.getBitmap_url(fileUrl), filePath,
									fileName);
						} catch (IOException e) {
							e.printStackTrace();
							// When the write fails, the bitmap is taken straight from the URL, and
							// writeFileSuccess skips the local read. Each URL still adds exactly
							// one bitmap.
							writeFileSuccess = false;

							bitMapList.add(ImageUtil.getBitmap_url(fileUrl));
						} catch (Exception e) {
							// Any other exception leaves writeFileSuccess true, so the local read
							// below is still tried.
							e.printStackTrace();
						}

					}
					if (writeFileSuccess)
						bitMapList.add(ImageUtil.getBitmap_local(filePath
								+ fileName));

				}

			}
			// Set even when the task is cancelled or the array is empty. The volatile write makes
			// the filled list visible to UI-thread code that reads the flag.
			isLoadingFinished = true;
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Runs on the UI thread. Passing imgIndex as both arguments shows the starting image
			// from the extras with no wrap.
			setView(imgIndex, imgIndex);
		}

	}

	
	@Override
	public void onResume() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
		mDeviceManager = new DeviceManager(this);
		if (mDeviceManager.getScreenWidth() > mDeviceManager.getScreenHeight()) {
		}
		super.onResume();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the download with interruption. doInBackground keeps its own references, so it
		// doesn't touch the fields set to null below.
		mDownloadTask.cancel(true);
		titleArray = null;
		imageArray = null;
		bitMapList = null;
		mViewFlow = null;
		mViewFlipper = null;
		mGestureDetector = null;
		mActionbarTitle = null;
		mImgTitle = null;
		mActionBar = null;
		mRelativeLayout = null;
		if(mAttacher != null)
			mAttacher.cleanup();
		mAttacher = null;
		System.gc();
	}

	public class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			// The counter title is toggled only when it has text; the bottom layout toggles on
			// every tap.
			if(mActionbarTitle != null && mActionbarTitle.getText() != null 
					&& !"".equals(mActionbarTitle.getText())) {
				
				if(mActionbarTitle.getVisibility() == View.VISIBLE) {
					mActionbarTitle.setVisibility(View.INVISIBLE); 
				} else {
					mActionbarTitle.setVisibility(View.VISIBLE);
				}
			}
			
			if(mRelativeLayout != null) {
				if(mRelativeLayout.getVisibility() == View.VISIBLE) {
					mRelativeLayout.setVisibility(View.INVISIBLE); 
				} else {
					mRelativeLayout.setVisibility(View.VISIBLE); 
				}
			}
		}
		
	}
}
