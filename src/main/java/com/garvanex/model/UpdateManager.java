/*
 * Checks for a newer app version and, on request, downloads and installs it. It runs as an
 * AsyncTask: the background step fetches a remote JSON config and keeps APP_VERSION,
 * APP_FORCE_UPDATE and APP_APK_URL in mHashMap, then checkUpdate runs on the UI thread and
 * compares the remote version with the installed version name. A newer version shows either an
 * optional dialog or, when the force flag is "1", a dialog whose only button starts the download;
 * with no update, a WelcomeActivity context is forwarded to MainActivity. The download thread
 * streams the APK to external storage and reports progress and completion through mHandler. The
 * handler then installs the archive only if its package name and signatures match the installed
 * app; mSavePath, set by the thread, must be in place before installApk reads it.
 */
package com.garvanex.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.garvanex.definition.Configure;
import com.garvanex.definition.Constant;
import com.garvanex.picoen.MainActivity;
import com.garvanex.picoen.R;
import com.garvanex.picoen.WelcomeActivity;
import com.garvanex.util.HttpDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager extends AsyncTask<String, String, String> {
	/**
	 * Message codes for mHandler: DOWNLOAD refreshes the progress bar from the progress field, and
	 * DOWNLOAD_FINISH starts installApk.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	/**
	 * Holds at most the three keys copied by initRemoteVersion; it stays empty when the config
	 * cannot be fetched or parsed.
	 */
	HashMap<String, String> mHashMap;
	/**
	 * Written by the download thread and read by installApk, which rebuilds the APK path from it
	 * and the URL's file name.
	 */
	private String mSavePath;
	/**
	 * Percentage written by the download thread and read by mHandler; it is shared without
	 * synchronization, so only the latest value matters.
	 */
	private int progress;
	private Context mContext;
	private Dialog mDownloadDialog;
	private ProgressBar mProgress;
    private ConnectManager mConnectManager;
    private Configure config = Configure.getInstance();

	public UpdateManager(Context context) {
		this.mHashMap = new HashMap<String, String>();
		this.mContext = context;
        this.mConnectManager = new ConnectManager(context);
	}

	/**
	 * Runs off the UI thread so the network fetch does not block; the returned string only reaches
	 * onPostExecute, which does not use it.
	 */
	@Override
	protected String doInBackground(String... arg0) {
	    initRemoteVersion();
		return "download is ready!";
	}

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // checkUpdate must run here on the UI thread, after mHashMap is filled, because it shows
        // dialogs and starts activities.
        checkUpdate();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				installApk();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * check update
	 */
	public void checkUpdate() {
	    // Without a connection none of the branches run, so no dialog appears and a
	    // WelcomeActivity is not forwarded.
	    if (mConnectManager.isConnectingToInternet()) {
	        // Both checks need a newer remote version and differ only in the force flag, so at
	        // most one of the two dialogs is shown.
	        if (isOptionUpdate()) {
                showNoticeDialog();
            } else if (isForceUpdate()) {
                showAlertDialog();
            } else if (mContext instanceof WelcomeActivity) {
                Intent toIntent = new Intent(mContext, MainActivity.class);
                Intent fromIntent = ((WelcomeActivity) mContext).getIntent();
                Bundle bundle = fromIntent.getExtras();
                if (bundle != null) {
                    toIntent.putExtras(bundle);
                }
                ((WelcomeActivity) mContext).startActivity(toIntent);
                ((WelcomeActivity) mContext).finish();
            }	        
	    }
	}
		
	/**
	 * True when APP_VERSION is present, newer than the installed version and not forced; for
	 * example, remote "2.1", local "2.0" and flag "0" give true.
	 */
	private boolean isOptionUpdate() {
	    boolean isOptionUpdate;
	    String appLocalVersion = getLocalVersionName();
        String app_version = mHashMap.get("APP_VERSION");
        
        boolean app_force_update = false;
        // Only the exact string "1" marks a forced update; any other value, or a missing key, is
        // treated as optional.
        if ("1".equals(mHashMap.get("APP_FORCE_UPDATE"))) {
            app_force_update = true;
        }
	    
        if (app_version == null || compareVersion(app_version, appLocalVersion) <= 0 || app_force_update) {
            isOptionUpdate = false;
        } else {
            isOptionUpdate = true;
        }
	    return isOptionUpdate;
	}
	
	/**
	 * Mirror of isOptionUpdate that differs only in requiring the force flag; for example, remote
	 * "2.1", local "2.0" and flag "1" give true.
	 */
	private boolean isForceUpdate() {
        boolean isForceUpdate;
        String appLocalVersion = getLocalVersionName();
        String app_version = mHashMap.get("APP_VERSION");
        
        boolean app_force_update = false;
        if ("1".equals(mHashMap.get("APP_FORCE_UPDATE"))) {
            app_force_update = true;
        }
        
        if (app_version == null || compareVersion(app_version, appLocalVersion) <= 0 || !app_force_update) {
            isForceUpdate = false;
        } else {
            isForceUpdate = true;
        }
        return isForceUpdate;
    }

	/**
	 * Compares dotted versions part by part as numbers, so 1.10 is newer than 1.9; a missing part counts as 0.
	 */
	private static int compareVersion(String v1, String v2) {
		// split takes a regular expression, so the dot is escaped to split on literal dots.
		String[] a = v1.split("\\."), b = v2.split("\\.");
		for (int i = 0; i < a.length || i < b.length; i++) {
			// Leading zeros are stripped so "007" equals "7"; an all-zero part becomes empty and
			// so matches a missing part. For example, "1.10" against "1.9" gives a positive result
			// at the second part, and "1.0" against "1" gives 0.
			String x = i < a.length ? a[i].replaceFirst("^0+", "") : "";
			String y = i < b.length ? b[i].replaceFirst("^0+", "") : "";
			// without leading zeros the longer number is the larger; equal lengths compare digit by digit
			int c = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * get remote version
	 */
	private void initRemoteVersion() {
	    try {	       
	        // not fetched or not parsed: the map stays empty and checkUpdate offers no update
	        JSONObject htmlConf = HttpDownloader.downloadJSON(Constant.CONFIG_URL);
	        
	        // Every top-level value must be a JSON object; getJSONObject throws otherwise and ends
	        // the loop, keeping the keys already copied. If the same key appears under several
	        // objects, the last one iterated wins.
	        for (Iterator<String> configKeys = htmlConf.keys(); configKeys.hasNext();)
            {
               String key = configKeys.next();

               JSONObject o = htmlConf.getJSONObject(key);
               for (Iterator<String> ks = o.keys(); ks.hasNext();) {
                   String k = ks.next();
                   if (k.equals("APP_VERSION") || k.equals("APP_FORCE_UPDATE") || k.equals("APP_APK_URL")) {
                       mHashMap.put(k, o.getString(k));
                   }
               }
            }	        
	    } catch (JSONException jsx) {
	        jsx.printStackTrace();
	    }
	}

	/**
	 * get local version name
	 */
	private String getLocalVersionName() {
		// Stays null when the package lookup fails.
		String s = null;
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(mContext.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			s = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}

	/**
	 * show optional update prompt
	 */
	private void showNoticeDialog() {
		// The dialog texts come from the Configure global map rather than from string resources.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog);
		builder.setTitle(config.getGlobalConfMap().get("APP_UPDATE_TITLE"));
		builder.setMessage(config.getGlobalConfMap().get("APP_OPTION_UPDATE_MSG"));
		builder.setIcon(android.R.drawable.ic_menu_more);
		// Not cancelable, so the user must choose one of the two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(mContext.getResources().getString(R.string.update),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					    dialog.dismiss();
						showDownloadDialog();
					}
				});
		builder.setNegativeButton(mContext.getResources().getString(R.string.update_later),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					    dialog.dismiss();
					    // "Later" forwards the welcome screen to MainActivity, copying every extra
					    // from its incoming intent.
					    if (mContext instanceof WelcomeActivity) {
					        mContext.startActivity(new Intent(mContext, MainActivity.class).putExtras(((WelcomeActivity) mContext).getIntent()));
					        ((WelcomeActivity) mContext).finish();
					    }
					}
				});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}
	
	/**
	 * Forced path: a single OK button and no cancel, so the only way out of this dialog is the
	 * download.
	 */
	private void showAlertDialog() {
	    AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.dialog).create();        
        alertDialog.setTitle(config.getGlobalConfMap().get("APP_UPDATE_TITLE"));
        alertDialog.setIcon(android.R.drawable.stat_sys_warning);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(Configure.getInstance().getGlobalConfMap().get("APP_FORCE_UPDATE_MSG"));
        alertDialog.setButton(mContext.getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDownloadDialog();
            }
        });
        alertDialog.show();
	}

	/**
	 * show downloading prompt
	 */
	@SuppressLint("InflateParams")
    private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(android.R.drawable.stat_sys_download_done);
		builder.setTitle(config.getGlobalConfMap().get("APP_UPDATE_TITLE"));
		builder.setCancelable(false);
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		// mProgress must be set before downloadApk starts, because the handler's DOWNLOAD case
		// writes to it.
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		mDownloadDialog = builder.create();
		mDownloadDialog.show();

		downloadApk();
	}

	private void downloadApk() {
		new DownloadApkThread().start();
	}

	/**
	 * Network and file work run on this thread, and progress reaches the UI through mHandler; the
	 * dialog is dismissed at the end whether the download succeeded or failed.
	 */
	private class DownloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				// When external storage is not mounted, nothing is downloaded and no finish
				// message is sent.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					String sdpath = Environment.getExternalStorageDirectory()
							+ "/";
					mSavePath = sdpath + Constant.APP_NAME;
					URL url = new URL(mHashMap.get("APP_APK_URL"));
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();

					File file = new File(mSavePath);
					if (!file.exists()) {
						// mkdir creates only the last directory level under the storage root.
						file.mkdir();
					}
					String strUrl = mHashMap.get("APP_APK_URL");
					// The file name is the text after the last slash of the URL, for example
					// "app.apk" from a URL ending in /files/app.apk; installApk derives it the
					// same way, so the two must stay in step.
					String filename = strUrl.substring(strUrl.lastIndexOf("/") + 1);					
					File apkFile = new File(mSavePath, filename);
					FileOutputStream fos = new FileOutputStream(apkFile);
					try {
						int count = 0;
						byte[] buf = new byte[1024];
						while (true) {
							int numread = is.read(buf);
							count += numread;
							// For example, 512000 bytes read of 1024000 gives 50.
							progress = (int) (((float) count / length) * 100);
							mHandler.sendEmptyMessage(DOWNLOAD);
							// A read that returns no more data ends the stream; only then is
							// DOWNLOAD_FINISH sent, so an IOException mid-download never triggers
							// installation.
							if (numread <= 0) {
								mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
								break;
							}
							fos.write(buf, 0, numread);
						}
					} finally {
						fos.close();
						is.close();
						conn.disconnect();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mDownloadDialog.dismiss();
		}
	}

	/**
	 * Returns silently when the expected file is not at mSavePath.
	 */
	private void installApk() {
		String strUrl = mHashMap.get("APP_APK_URL");
        String filename = strUrl.substring(strUrl.lastIndexOf("/") + 1);
		File apkfile = new File(mSavePath, filename);
		if (!apkfile.exists()) {
			return;
		}
		// An archive that fails the signature check is deleted so it is never handed to the
		// installer.
		if (!isSignedLikeInstalledApp(apkfile)) {
			apkfile.delete();
			return;
		}
		// Clears the "version" preferences before the installer is launched.
		SharedPreferences versionPreferences = mContext.getSharedPreferences("version", Context.MODE_PRIVATE);
        versionPreferences.edit().clear().commit();
		Intent i = new Intent(Intent.ACTION_VIEW);
		// A file URI with the APK MIME type asks the system to open the package installer for the
		// archive.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

	/**
	 * True only when the archive parses, declares this app's package name, has at least one
	 * signature, and its signature set equals the installed one. Order is ignored, and a failed
	 * lookup gives false.
	 */
	private boolean isSignedLikeInstalledApp(File apkfile) {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || !mContext.getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] archiveSigs = archiveInfo.signatures;
			Signature[] installedSigs = installedInfo.signatures;
			// An archive with no signatures is rejected outright rather than compared as an empty
			// set.
			if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archiveSigs))
					.equals(new HashSet<Signature>(Arrays.asList(installedSigs)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
