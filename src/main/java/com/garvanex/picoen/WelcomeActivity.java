/*
 * Startup screen that asks for runtime permissions and then, if a network connection exists,
 * prepares the app folders, prunes old cache files and downloads configuration data in the
 * background. onCreate calls grantPermissions, which either requests the permission array and
 * defers to onRequestPermissionsResult, or goes straight to startProcessWelcomeActivity. That
 * method starts a TimeoutManager and a DownloadTask. The task's result string decides whether
 * onPostExecute marks the timeout manager finished and runs an UpdateManager, or shows a dialog
 * that finishes the activity. Without a connection, a dialog that closes the activity is shown
 * instead.
 */
package com.garvanex.picoen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.garvanex.definition.Configure;
import com.garvanex.definition.Constant;
import com.garvanex.model.ConnectManager;
import com.garvanex.model.DownloadManager;
import com.garvanex.model.TimeoutManager;
import com.garvanex.model.UpdateManager;
import com.garvanex.util.ActivityUtil;
import com.garvanex.util.FileUtil;

import java.io.File;
import java.util.Calendar;

public class WelcomeActivity extends Activity {
	
	private TimeoutManager mTimeoutManager;
	private ConnectManager mConnectManager;
	
	/**
	 * Marker strings returned by doInBackground and compared with equals in onPostExecute.
	 */
	public static String ACCESS_DATA_SUCCESS = "access data success";		
	public static String ACCESS_DATA_FAIL = "access data fail";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// inflate layout
		setContentView(R.layout.welcome);
		ActivityUtil.addActivity(this);
		// Nothing else starts here; the rest of startup runs from grantPermissions or from the
		// permission callback.
		grantPermissions();


	}
	/**
	 * Called only after the connection check passes; creates the app folder first, then its
	 * client, cache and bookmark subfolders.
	 */
	public void init()
	{
		// create app folders
		FileUtil.createDir(Constant.APP_FOLDER);
		FileUtil.createDir(Constant.APP_FOLDER + Constant.CLIENT_FOLDER);
		FileUtil.createDir(Constant.APP_FOLDER + Constant.CACHE_FOLDER);
		FileUtil.createDir(Constant.APP_FOLDER + Constant.BOOKMARK_FOLDER);

		 // delete old files under cache folder
		Calendar rightNow = Calendar.getInstance();
		long currentTime = rightNow.getTimeInMillis();
		File[] files = FileUtil.getFilesFromDir(Constant.APP_FOLDER + Constant.CACHE_FOLDER);
		for(File f : files){
			if(f.isFile()){
				long livedTime = currentTime - f.lastModified();
				// Age in whole days, found by integer division by 86,400,000 ms: a file modified
				// 47 hours ago gives 1 and stays, one 49 hours old gives 2 and is deleted.
				// Directories are skipped.
				long timeDiff =  livedTime / (1000 * 60 * 60 * 24) ;
				if(timeDiff >= 2){									
					f.delete();				
				}				
			} 
		}		
	}
	@Override
	public void onDestroy(){
		super.onDestroy();

		// clear memory
		System.gc();
	}
	
	// run welcome activity
	private void startProcessWelcomeActivity(){
		// determine if user connected to internet 
		mConnectManager = new ConnectManager(this);
		// The connection is checked before any folder or download work is done.
		if(mConnectManager.isConnectingToInternet()){
			init();		
			// data timeout
			mTimeoutManager = new TimeoutManager(this);
			// The timeout manager is kept in a field because DownloadTask.onPostExecute marks it
			// finished on success.
			mTimeoutManager.checkTimeout();
			
			// run download work in background
			DownloadTask downloadTask = new DownloadTask(this);
			downloadTask.execute("run downalod configure");
		}else{
			AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.dialog).create();
			alertDialog.setIcon(android.R.drawable.stat_notify_error);
			alertDialog.setTitle(getResources().getString(R.string.error));
			alertDialog.setMessage(getResources().getString(R.string.no_network_connection));
			// The dialog is not cancelable, so its confirm button, which finishes the activity, is
			// the only way out.
			alertDialog.setCancelable(false);
			alertDialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * 动态获取权限，除了要在AndroidManifest中声明权限，还要使用如下代码动态获取
	 */
	private static final int APP_PERMISSION_RESULT = 110;
	/**
	 * Requested as a whole whenever any checked permission is missing; the result arrives in
	 * onRequestPermissionsResult with this request code.
	 */
	private final String[] permissionsToRequest = new String[] {
			Manifest.permission.INTERNET,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.CAMERA,
			Manifest.permission.VIBRATE,
			Manifest.permission.GET_TASKS,
			Manifest.permission.KILL_BACKGROUND_PROCESSES,
	};
	/**
	 * Checks permissions in a fixed order; the first one not granted triggers a single request and
	 * ends the chain. Only when every check passes does startup proceed directly.
	 */
	public void grantPermissions() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, permissionsToRequest, APP_PERMISSION_RESULT);
		} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, permissionsToRequest, APP_PERMISSION_RESULT);
		}else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, permissionsToRequest, APP_PERMISSION_RESULT);
		}else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, permissionsToRequest, APP_PERMISSION_RESULT);
		}else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, permissionsToRequest, APP_PERMISSION_RESULT);
		}else if (ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, permissionsToRequest, APP_PERMISSION_RESULT);
		}else if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_TASKS)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, permissionsToRequest, APP_PERMISSION_RESULT);
		}else if (ContextCompat.checkSelfPermission(this, Manifest.permission.KILL_BACKGROUND_PROCESSES)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, permissionsToRequest, APP_PERMISSION_RESULT);
		}
		else {
			startProcessWelcomeActivity();
		}
	}
/**
 * 回调，当用户拒绝授权后，提示并引导用户进入设置开启权限
 */
@Override
public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	// Example: results [GRANTED, DENIED, …] reach the denial at index 1, which shows a toast,
	// opens this app's settings page and finishes. All granted leaves the flag true and starts the
	// welcome work.
	switch (requestCode) {
		case APP_PERMISSION_RESULT: {
			boolean isGrantAllPermission = false;
			// An empty permissions array leaves the flag false, so nothing starts.
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults.length > 0 && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					isGrantAllPermission = false;
					Toast.makeText(this, "Please grant permission for use", Toast.LENGTH_SHORT).show();

					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.fromParts("package", getPackageName(), null));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
					// Leaving the loop here keeps the flag false, so the check below does not
					// start the welcome work after finish().
					break;
				} else {
					isGrantAllPermission = true;
				}
			}
			if (isGrantAllPermission) {
				startProcessWelcomeActivity();
			}
		}
	}
}
	
	// run download work in background thread
	private class DownloadTask extends AsyncTask<String, String, String>{

		/**
		 * Holds the activity that was passed in; used to build the managers and the failure
		 * dialog.
		 */
		public Context cxt;
		
		public DownloadTask(Context context){
			cxt = context;
		}
		
		/**
		 * Runs off the main thread; both branches assign a marker, so the result is never null.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			
			String result = null;
			
			DownloadManager dl = new DownloadManager(cxt);
			
			if(dl.checkDataAccess()){
				dl.initConfig();									        
				// initConfig is called before Configure's category map is read and handed to
				// doDownloadWork.
				dl.doDownloadWork(Configure.getInstance().getCatMap(), 1);						
				result = ACCESS_DATA_SUCCESS;
			}else{
				result = ACCESS_DATA_FAIL;
			}
					
			return result;
		}
    	
    	// handle result when background work finished
    	protected void onPostExecute(String result){
    		// Runs on the UI thread after doInBackground returns one of the two markers.
    		super.onPostExecute(result);
    		if(result.equals(ACCESS_DATA_SUCCESS)){
    			// Tells the TimeoutManager started in startProcessWelcomeActivity that the
    			// download work is done.
    			mTimeoutManager.setFinished(true);

    			// check if need to update resources after downloading all the resources successfully
    			UpdateManager updateManager = new UpdateManager(cxt);
				updateManager.execute("check update");
    		}else{
    			AlertDialog alertDialog = new AlertDialog.Builder(cxt, R.style.dialog).create();
    			alertDialog.setTitle(null);
    			alertDialog.setIcon(android.R.drawable.stat_sys_warning);
    			alertDialog.setCancelable(false);    			
    			alertDialog.setMessage(cxt.getResources().getString(R.string.fail_to_access_data));
    			alertDialog.setButton(cxt.getResources().getString(R.string.ok), 
    					              new DialogInterface.OnClickListener() {						
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// finish() here closes the enclosing WelcomeActivity, since
							// DownloadTask is an inner class.
							finish();						
						}
					});
    			alertDialog.show();

    		}
    	}	
	}	
}
