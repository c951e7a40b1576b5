/*
 * Fetches the app's remote configuration and category list, publishes them into static Constant
 * fields and the Configure singleton, and keeps the unpacked web bundle in the app folder current.
 * initConfig must run before doDownloadWork. It fills the global config map that updatedBundle
 * reads (HTML_VERSION, HTML_FORCE_UPDATE) and resets Constant.APP_FOLDER, which every bundle path
 * is built from. Its path runs from the main config, to the optional ad config, to date-based
 * category and feed URLs, to the feed config's "news" section, and ends with the sorted category
 * tabs and a position map shaped by the saved filter preference. checkDataAccess is a separate
 * probe of the config URL.
 */
package com.garvanex.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvanex.definition.Configure;
import com.garvanex.definition.Constant;
import com.garvanex.picoen.R;
import com.garvanex.util.DateUtil;
import com.garvanex.util.FileUtil;
import com.garvanex.util.HttpDownloader;
import com.garvanex.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {
	
	/**
	 * Read as this.cxt for resources, assets and SharedPreferences, so every method below needs it
	 * to be non-null.
	 */
	protected Context cxt;
	/**
	 * Set only at the end of a successful initConfig pass, copied from Constant.CAT_CONFIG_URL;
	 * getCatConfUrl later reads it to fetch the category list.
	 */
	protected String catConfUrl;
	protected String feedUrl;
	/**
	 * Built once in the constructor from the APP_FOLDER value at that moment; a later initConfig
	 * that changes Constant.APP_FOLDER does not update it.
	 */
	protected String feedPath;
	
	
	public Context getCxt() {
		return cxt;
	}

	public void setCxt(Context cxt) {
		this.cxt = cxt;
	}

	public String getCatConfUrl() {
		return catConfUrl;
	}

	public void setCatConfUrl(String catConfUrl) {
		this.catConfUrl = catConfUrl;
	}

	public String getFeedUrl() {
		return feedUrl;
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}
	
	public String getFeedPath() {
		return feedPath;
	}

	public void setFeedPath(String feedPath) {
		this.feedPath = feedPath;
	}


	public DownloadManager(Context cxt)
	{
		this.cxt = cxt;
		// Yields the storage root, then the app folder, then "news" and a trailing separator, so
		// callers can append a file name directly.
		this.feedPath = FileUtil.getRootPath() + Constant.APP_FOLDER + File.separator  + "news"+ File.separator;
	}
	
	public void initConfig()
	{
		try {
			
			// Flattens a two-level JSON object: every top-level value must itself be an object,
			// and all its inner string pairs go into one flat map, so a key repeated under two
			// groups keeps whichever is iterated last.
			JSONObject htmlConf = HttpDownloader.downloadJSON(Constant.CONFIG_URL);
			
			Iterator<String> configKeys = htmlConf.keys();
			Map<String,String> confMap = new HashMap<String, String>();
			while(configKeys.hasNext()) {
			    String key = configKeys.next();
			    JSONObject o = htmlConf.getJSONObject(key);
			    Iterator<String> ks = o.keys();
			    while(ks.hasNext())
			    {
			    	String k = ks.next();
			    	confMap.put(k, o.getString(k));			    	
			    }
			}
			
			// Ad settings are merged into the same map only when AD_CONFIG_URL is present and
			// non-empty, so an ad key overwrites a main-config key of the same name.
			String adConfigUrl = confMap.get("AD_CONFIG_URL");
			if(adConfigUrl!=null && !"".equals(adConfigUrl))
			{
				JSONObject adConf = HttpDownloader.downloadJSON(adConfigUrl);
				Iterator<String> adConfigKeys = adConf.keys();
				while(adConfigKeys.hasNext())
				{
					JSONObject o = adConf.getJSONObject(adConfigKeys.next());
					Iterator<String> ks = o.keys();
				    while(ks.hasNext())
				    {
				    	String k = ks.next();
				    	confMap.put(k, o.getString(k));			    	
				    }
				}
				
				// Each flag is true only for the exact string "1"; any other value gives false.
				Constant.BANNER_AD_LIST_ENABLE = confMap.get("BANNER_AD_LIST_ENABLE").equals("1")? true : false;
				Constant.BANNER_AD_DETAIL_ENABLE = confMap.get("BANNER_AD_DETAIL_ENABLE").equals("1")? true : false;
				try
				{
					// Integer.parseInt throws NumberFormatException for both null and non-numeric
					// text, so a missing or bad interval falls back to 20.
					Constant.BANNER_AD_INTERVAL = Integer.parseInt(confMap.get("BANNER_AD_INTERVAL"));
				}
				catch(NumberFormatException ne)
				{
					Constant.BANNER_AD_INTERVAL = 20;
				}				
				Constant.BANNER_AD_ID = confMap.get("BANNER_AD_ID");		
				
				Constant.INTERSITIAL_AD_ENABLE = confMap.get("INTERSITIAL_AD_ENABLE").equals("1")? true : false;
				Constant.INTERSITIAL_AD_ID = confMap.get("INTERSITIAL_AD_ID");
				Constant.INTERSITIAL_AD_LINK = confMap.get("INTERSITIAL_AD_LINK");
				try
				{
					// Same fallback rule as above, with 300 as the default.
					Constant.INTERSITIAL_AD_INTERVAL = Integer.parseInt(confMap.get("INTERSITIAL_AD_INTERVAL"));
				}
				catch(NumberFormatException ne)
				{
					Constant.INTERSITIAL_AD_INTERVAL = 300;
				}	
				
				Constant.INSERT_AD_ID = confMap.get("INSERT_AD_ID");	
				Constant.INSERT_AD_CAT = confMap.get("INSERT_AD_CAT");
				Constant.INSERT_AD_POSITION = confMap.get("INSERT_AD_POSITION");
				
			}
			
			
			Configure.getInstance().setGlobalConfMap(confMap);
						
			// Each '-' in the date string becomes '/', so the category file sits at FEED_URL
			// followed by one folder per date part and then cat.json.
			Constant.CAT_CONFIG_URL = confMap.get("FEED_URL") + DateUtil.getToday().replace("-", "/") + "/cat.json";
			Constant.FEED_URL = confMap.get("FEED_URL") + DateUtil.getToday().replace("-", "/") + "/list/";
			Configure.getInstance().setDate(DateUtil.getToday());
			
			String urlContent = HttpDownloader.download(Constant.CAT_CONFIG_URL);
			// If today's category file comes back null or empty, both URLs and the stored date
			// switch to yesterday; the yesterday URL is not checked before use.
			if(urlContent==null || "".equals(urlContent))
			{
				Constant.CAT_CONFIG_URL = confMap.get("FEED_URL") + DateUtil.getYesterday().replace("-", "/") + "/cat.json";
				Constant.FEED_URL = confMap.get("FEED_URL") + DateUtil.getYesterday().replace("-", "/") + "/list/";
				Configure.getInstance().setDate(DateUtil.getYesterday());
			}
			Constant.APP_NAME = confMap.get("APP_NAME");
			// The app folder is replaced by the configured APP_NAME plus a separator, which moves
			// every path built later in doDownloadWork.
			Constant.APP_FOLDER = confMap.get("APP_NAME") + File.separator;
			Constant.FEED_GLOBAL_CONFIG_URL = confMap.get("FEED_GLOBAL_CONFIG_URL");
			Constant.MOBILE_SHARE_URL = confMap.get("MOBILE_SHARE_URL");
			Constant.HTML_URL = confMap.get("HTML_URL");
			Constant.GOOGLE_SHORTENER_URL = confMap.get("GOOGLE_SHORTENER_URL");
			Constant.COMMENT_URL = confMap.get("COMMENT_URL");
			Constant.PIWIK_URL = confMap.get("PIWIK_URL");
			Constant.PIWIK_SITE_ID = confMap.get("PIWIK_SITE_ID");
			Constant.SHORTURL_ENABLE = confMap.get("SHORTURL_ENABLE").equals("1")? true : false;
			Constant.QRCODE_ENABLE = confMap.get("QRCODE_ENABLE").equals("1")? true : false;
			Constant.QRCODE_DOWNLOAD_ENABLE = confMap.get("QRCODE_DOWNLOAD_ENABLE").equals("1")? true : false;
			
			Constant.ACTIONBAR_COLOR = confMap.get("ACTIONBAR_COLOR");
			Constant.ACTIONBAR_SHOW_LOGO = confMap.get("ACTIONBAR_SHOW_LOGO").equals("1")? true : false;
			Constant.FACEBOOK_SHARE_ENABLE = confMap.get("FACEBOOK_SHARE_ENABLE").equals("1")? true : false;
			Constant.WECHAT_SHARE_ENABLE = confMap.get("WECHAT_SHARE_ENABLE").equals("1")? true : false;
			Constant.GCM_ENABLE = confMap.get("GCM_ENABLE").equals("1") ? true : false;
			Constant.GCM_REGISTER_URL = confMap.get("GCM_REGISTER_URL");
			Constant.GCM_UNREGISTER_URL = confMap.get("GCM_UNREGISTER_URL");
			Constant.GCM_SENDER_ID = confMap.get("GCM_SENDER_ID");
			Constant.WECHAT_APP_ID = confMap.get("WECHAT_APP_ID");
			Constant.QRCODE_BACKGROUND = confMap.get("QRCODE_BACKGROUND");
			Constant.SETTING_BACKGROUND = confMap.get("SETTING_BACKGROUND");
			Constant.BOOKMARK_BACKGROUND = confMap.get("BOOKMARK_BACKGROUND");
			Constant.ACTIONBAR_TEXT_COLOR = confMap.get("ACTIONBAR_TEXT_COLOR");
			// These instance copies are what getCatConfUrl and getFeedUrl return to other code.
			this.catConfUrl = Constant.CAT_CONFIG_URL;
			this.feedUrl = Constant.FEED_URL;
			
			// Each top-level value is fetched with getJSONObject, so a non-object value throws;
			// only the entries under "news" are merged into the flat map.
			JSONObject conf = HttpDownloader.downloadJSON(Constant.FEED_GLOBAL_CONFIG_URL);
			Iterator<String> keys = conf.keys();
			while(keys.hasNext()) {
			    String key = keys.next();
			    JSONObject o = conf.getJSONObject(key);
			    if("news".equals(key))
			    {
			    	Iterator<String> ks = o.keys();
				    while(ks.hasNext())
				    {
				    	String k = ks.next();
				    	confMap.put(k, o.getString(k));			    	
				    }
			    }
			}
			
			// category list
			JSONObject catConf = HttpDownloader.downloadJSON(getCatConfUrl());
			Iterator<String> catKeys = catConf.keys();
			List<JSONObject> mlist = new ArrayList<JSONObject>(); 
			while(catKeys.hasNext()) {
			    String catId = catKeys.next();
			    JSONObject o = catConf.getJSONObject(catId);
			    mlist.add(o);
			}
			
			Collections.sort(mlist,new CompareJSONObject());// sort by json object by property
	        
	        LinkedHashMap<String, Category> cm = new LinkedHashMap<String, Category>();
	        ArrayList<Category> cl = new ArrayList<Category>();
	        // Holds only the server categories, while cm and cl below also receive the built-in
	        // tabs.
	        String catArray[] = new String[mlist.size()];
	        for(int i = 0; i < mlist.size(); i++)
	        {
	        	JSONObject obj = mlist.get(i);
	        	
	        	// The id is the file name before its first dot, so "12.json" gives "12", and a
	        	// name with no dot is used whole.
	        	String catid = obj.getString("file").split("\\.")[0];
	        	Category c = new Category(catid, obj.getString("title"), obj.getString("file"), obj.getString("ordering"), obj.getString("color"), true, true);
	        	cm.put(catid, c);
	        	cl.add(c);
	        	catArray[i] = catid;
	        }
	        
	        // Built-in tabs use the negative ids -1, -2 and -3 and are added after the sorted
	        // categories, so insertion order keeps them at the end of cm and cl.
	        if(Constant.QRCODE_ENABLE)
			{
	        	String qrCodeScanTitle = this.cxt.getResources().getString(R.string.qr_code_scan);
				Category qrCodeScan = new Category("-1", qrCodeScanTitle, "", "2", Constant.QRCODE_BACKGROUND,true,false);	        	
	        	cm.put("-1", qrCodeScan);
				cl.add(qrCodeScan);
			}
	        
	        //Add the bookmark tab
	        String bookmarkTitle = this.cxt.getResources().getString(R.string.bookmark);
	        Category bookmark = new Category("-2",bookmarkTitle,"","2",Constant.BOOKMARK_BACKGROUND,true,false);
	        cm.put("-2", bookmark);
	        cl.add(bookmark);	        
	        
	        //Add the setting tab
	        String settingTitle = this.cxt.getResources().getString(R.string.action_settings);
	        Category setting = new Category("-3",settingTitle,"","2",Constant.SETTING_BACKGROUND,true,false);
	        cm.put("-3", setting);
	        cl.add(setting);
	        
	        Configure.getInstance().setCatMap(cm);
	        Configure.getInstance().setCatList(cl);
	        Configure.getInstance().setCatArray(catArray);
	        
			// The saved filter is a list of records split by "@", each split by ","; field 0 is
			// the category id and field 2 is "1" for visible, while field 1 is not read.
			SharedPreferences preferences = this.cxt.getSharedPreferences("version",Context.MODE_PRIVATE);
			String filterCat = preferences.getString("filter_category", null);
			
			// Example: "5,A,1@7,B,0@9,C,1" keeps ids 5 and 9 in that saved order if both still
			// exist in cm; unknown ids and hidden entries are dropped.
			if(filterCat!=null && !"".equals(filterCat))
			{
				ArrayList<Category> filterCatList = new ArrayList<Category>();
				String[] arr = filterCat.split("@");
				for(int i = 0; i < arr.length; i++)
				{
					String[] item = arr[i].split(",");
					String catid = item[0];
					boolean visible = item[2].equals("1") ? true : false;
					if(visible && cm.containsKey(catid))
					{
						filterCatList.add(cm.get(catid));
					}
				}
				
				//Add the non-news tabs
				for(String key : cm.keySet())
				{
					Category cat = cm.get(key);
					if(!cat.getIsnews())
					{
						filterCatList.add(cat);
					}
				}
				
				Configure.getInstance().setFilterCatList(filterCatList);
				
				// Keys are decimal position strings mapped to category ids; TreeMap compares them
				// as strings, so with ten or more entries "10" orders before "2".
				TreeMap<String, String> positionMap = new TreeMap<String, String>();
				for(int i = 0; i < filterCatList.size(); i++)
				{
					positionMap.put(String.valueOf(i), filterCatList.get(i).getCid());
				}
				Configure.getInstance().setPositionMap(positionMap);
			}
			else
			{
				// With no saved filter, every entry of cm, built-in tabs included, gets a position
				// in insertion order.
				TreeMap<String, String> positionMap = new TreeMap<String, String>();
				int index = 0;
				for (Iterator<String> ks = cm.keySet().iterator(); ks.hasNext();) {
					String catId = ks.next();
					positionMap.put(String.valueOf(index), catId);
					index++;
				}
				Configure.getInstance().setPositionMap(positionMap);
			}
	        
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Makes up to three back-to-back attempts with no delay, returning true on the first non-null,
	 * non-empty response.
	 */
	public boolean checkDataAccess()
	{
		boolean result = false;
		int count = 1;
		String str;
		while(count <= 3)
		{	
			str = HttpDownloader.download(Constant.CONFIG_URL);
			if(str!=null && !"".equals(str))
			{
				result = true;
				break;
			}
			count++;
		}
		
		return result;
	}
	
	public void doDownloadWork(LinkedHashMap<String, Category> catMap, int fileNumber)
	{		
		FileUtil.createDir(Constant.APP_FOLDER);
		
		// The first branch would unpack the packaged asset zip and record download_bundle "1" and
		// html "1", so a later updatedBundle compares the server version against 1.
		if(!isDownloadBundle())
		{
			//copy the bundle from the assets
			assetsBundleToFiles();
			
			SharedPreferences versionPreferences = this.cxt.getSharedPreferences("version",Context.MODE_PRIVATE);
			versionPreferences.edit().putString("download_bundle","1").commit();
			
			versionPreferences.edit().putString("html","1").commit();
		}
		else
		{
			//check the webapp if has updated
			updatedBundle();
		}
	}
	
	/**
	 * Needs initConfig to have filled the global config map first.
	 */
	private void updatedBundle()
	{
		try{
			boolean isForceUdate = false;
			SharedPreferences versionPreferences = this.cxt.getSharedPreferences("version",Context.MODE_PRIVATE);
			String strLocalHtmlVersion = versionPreferences.getString("html", "");
			// An empty stored version counts as 0, so any positive server version triggers a
			// download.
			int i = strLocalHtmlVersion.equals("") ? 0 : Integer.parseInt(strLocalHtmlVersion);
			int newHtmlVersion = Integer.parseInt(Configure.getInstance().getGlobalConfMap().get("HTML_VERSION"));
			if(Configure.getInstance().getGlobalConfMap().get("HTML_FORCE_UPDATE").equals("1"))
			{
				isForceUdate = true;
			}
			// Example: stored 3 and server 4 updates; stored 4 and server 4 updates only if
			// index.html is missing or the force flag is "1".
			if((newHtmlVersion > i) 
					|| !FileUtil.isFileExist(Constant.APP_FOLDER + Constant.CLIENT_FOLDER + "index.html")
					|| isForceUdate)
			{
				HttpDownloader.downFile(Constant.HTML_URL, Constant.APP_FOLDER + Constant.CLIENT_FOLDER, "bundle.zip");
				
				String zipFileString = FileUtil.getRootPath() + Constant.APP_FOLDER + Constant.CLIENT_FOLDER + "bundle.zip";
				String outPathString = FileUtil.getRootPath() + Constant.APP_FOLDER + Constant.CLIENT_FOLDER;
				
				ZipUtil.UnZipFolder(zipFileString, outPathString);
				
				//delete bundle.zip in the app's files
				FileUtil.deleteFile(Constant.APP_FOLDER + Constant.CLIENT_FOLDER, "bundle.zip");
				
				// The version is written only after unzip and cleanup; an exception above skips
				// it, so the next call tries again.
				versionPreferences.edit().putString("html",Configure.getInstance().getGlobalConfMap().get("HTML_VERSION")).commit();
			}
		}		
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void assetsBundleToFiles()
	{ 
		 //the path for the install application in the app's files
		 String des= FileUtil.getRootPath()+Constant.APP_FOLDER+Constant.CLIENT_FOLDER+"bundle.zip";
		 InputStream myInput = null;
		 OutputStream myOutput = null; 
		 
		 try {
			 myOutput = new FileOutputStream(des); 
			 myInput = cxt.getAssets().open("bundle.zip");
			 byte[] buffer=new byte[1024]; 
			 int length=myInput.read(buffer); 
			 // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the loop.
			 while(length>0) { 
				 myOutput.write(buffer, 0, length); 
				 length = myInput.read(buffer);
				} 
			String zipFileString = FileUtil.getRootPath() + Constant.APP_FOLDER + Constant.CLIENT_FOLDER + "bundle.zip";
			String outPathString = FileUtil.getRootPath() + Constant.APP_FOLDER + Constant.CLIENT_FOLDER;
				
			ZipUtil.UnZipFolder(zipFileString, outPathString);
				
			//delete bundle.zip in the app's files
			FileUtil.deleteFile(Constant.APP_FOLDER + Constant.CLIENT_FOLDER, "bundle.zip");
		 }
		 catch(Exception e) { e.printStackTrace(); }
		 finally
		 { 
			 // Output is flushed before closing, and each stream is closed only if it was opened
			 // before a failure.
			 try
			 { 
				 if(myOutput!= null)
				 { 
					 myOutput.flush(); 
					 myOutput.close(); 
				 } 
				 
				 if(myInput!= null) { 
					 myInput.close(); 
				 }
			 }
			 catch(IOException oex){ 
				 oex.printStackTrace(); 
			 } 
		 }
	}
	
	private boolean isDownloadBundle()
	{
		// always true, so the bundle is checked for updates from the server
		return true;
	}
}
