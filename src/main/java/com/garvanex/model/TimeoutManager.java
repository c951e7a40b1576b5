/*
 * Reports a slow load. checkTimeout starts a background thread that polls the clock, and the
 * caller calls setFinished(true) once loading is done. If it has not been set after 10 seconds,
 * the thread posts LOADING_TIMEOUT to a handler on the thread that created this object. The
 * handler shows the custom message as a toast, or otherwise shows a non-cancelable dialog whose OK
 * closes the Activity. At 12 seconds the thread posts STOP, which matches no case, and exits.
 */
package com.garvanex.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garvanex.picoen.R;

import java.util.Calendar;

public class TimeoutManager {
	
	private static final int LOADING_TIMEOUT = -1;
	private static final int STOP = -2;
	private Context cxt;
	private Thread thread;
	private String msg; 
	
	/**
	 * volatile because the caller's thread writes it while the polling thread reads it.
	 */
	private volatile boolean isFinished = false;
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING_TIMEOUT: {
				if(getMsg() != null){
					Toast.makeText(cxt, getMsg(), Toast.LENGTH_LONG).show();
				}else{
				AlertDialog alertDialog = new AlertDialog.Builder(cxt,R.style.dialog).create(); // 創建訊息方塊
                alertDialog.setTitle(null);
                alertDialog.setIcon(android.R.drawable.stat_sys_warning);
                alertDialog.setCancelable(false);
                alertDialog.setMessage("Network unstable, please retry later");
                // The OK action casts cxt to Activity, so the dialog path requires the context to
                // be an Activity.
                alertDialog.setButton(cxt.getResources().getString(R.string.ok),new DialogInterface.OnClickListener()
                {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						((Activity)cxt).finish();
					}                	
                }); // 關閉alertDialog
                alertDialog.show(); // 顯示訊息視窗
                }
				break;
			}
			default:
				break;
			}
		}
	};
	
	public TimeoutManager(Context cxt)
	{
		this.cxt = cxt;
	}
	
	public TimeoutManager(Context cxt, String message)
	{
		this.cxt = cxt;
		this.msg = message;
	}
	
	public void setFinished(boolean isFinished) {
		this.isFinished = isFinished;
	}
	
	public String getMsg() {
		return msg;
	}

	public void checkTimeout()
	{
		// Every call starts a new thread with its own start time, but all of them share the same
		// isFinished flag.
		thread = new Thread(new TimeThread());
		thread.start();
	}
	
	class TimeThread implements Runnable {

		/**
		 * Captured when the Runnable is constructed inside checkTimeout, so the 10 and 12 second
		 * limits count from that call.
		 */
		Long startMillis = Calendar.getInstance().getTimeInMillis();
		Long endMillis;
		@Override
		public void run() {
			while(true)
			{
				endMillis = Calendar.getInstance().getTimeInMillis();
				// Example: finished at 5 s means this branch never fires and the loop exits at 12
				// s with STOP; unfinished at 10 s plus 1 ms posts the timeout and exits.
				if ((!isFinished) && (endMillis - startMillis > 1000 * 10))
				{
					mHandler.sendEmptyMessage(LOADING_TIMEOUT);
					break;
				}
				
				if ((endMillis - startMillis > 1000 * 12))
				{
					mHandler.sendEmptyMessage(STOP);
					break;
				}
			}
		}
	}
}
