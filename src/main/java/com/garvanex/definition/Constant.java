package com.garvanex.definition;

import java.io.File;
import java.io.Serializable;

public class Constant implements Serializable {
	/**
	 * Every field is static, and Java serialization writes no static fields, so a serialized
	 * Constant carries none of these values.
	 */
	private static final long serialVersionUID = 1L;
	
	/*app global setting start*/
	public static String APP_NAME="Brochure App";
	/**
	 * Built once when the class loads, so assigning APP_NAME later leaves this as "Brochure App"
	 * plus the separator, e.g. "Brochure App/".
	 */
	public static String APP_FOLDER=Constant.APP_NAME+File.separator;
	/*app global setting end*/
	
	/* feed setting start */
	public static String CAT_CONFIG_URL="";
	/**
	 * Final, unlike the feed URLs below. Those are plain statics that can be reassigned at run
	 * time, so their values here are only initial ones.
	 */
	public static final String CONFIG_URL = "http://res.example/android/configV1-0.json";
	public static String FEED_GLOBAL_CONFIG_URL="http://res.example/feed/config.json";
	public static String FEED_URL="http://res.example/feed/news/";
	/* feed setting end */
	
	/*share setting start*/
	/* qrcode setting start */
	public static String MOBILE_SHARE_URL="http://share.example/share.php";
	public static boolean FACEBOOK_SHARE_ENABLE=false;
	public static boolean WECHAT_SHARE_ENABLE=false;
	public static boolean QRCODE_ENABLE=true;
	public static boolean QRCODE_DOWNLOAD_ENABLE=true;
	/**
	 * Colours are written as six hex digits with no leading '#'.
	 */
	public static String QRCODE_BACKGROUND="b2d235";
	/* qrcode setting end */
	/*share setting end*/
	
	/* setting setting start */
	public static String SETTING_BACKGROUND="b2d235";
	/* setting setting end */
	
	/* bookmark setting start */
	public static String BOOKMARK_BACKGROUND="b2d235";
	/* bookmark setting end */
	
	/* html setting start */
	/* 是否加载HTML或者其他文档其他資源从SD卡 */
	public static final boolean IS_LOAD_HTML_FROM_SD = true;
	/**
	 * Not final, unlike IS_LOAD_HTML_FROM_SD and BUNDLE_NAME, so it can be reassigned at run time.
	 */
	public static String HTML_URL="http://res.example/android/htmlV1-0.zip";
	/* html setting end */
	
	/* bundle setting start */
	public static final String BUNDLE_NAME = "bundle.zip";
	/* bundle setting end */
	
	/* global statistic setting start */
	public static String GOOGLE_SHORTENER_URL="https://www.googleapis.com/urlshortener/v1/url";
	public static String PIWIK_URL="http://stats.example/piwik.php";
	public static String PIWIK_SITE_ID="-1";
	public static boolean SHORTURL_ENABLE=true;
	/* global statistic setting end */
	
	/* comment setting start */
	public static String COMMENT_URL="";
	/* comment setting end */
	
	/* google ad setting start */
	// 定义广告Banner间插入条数
	public static int BANNER_AD_INTERVAL;
	// 定义广告Intersitial间条数
	public static int INTERSITIAL_AD_INTERVAL;
	/**
	 * BANNER_AD_INTERVAL and INTERSITIAL_AD_INTERVAL have no initializer, so they are 0 until
	 * assigned.
	 */
	public static boolean IS_POP_INTERSITIAL_AD = false;
	// 首次浏览是否显示插屏广告
	public static boolean IS_FIRST_POP_INTERSITIAL_AD = true;
	// 列表AD广告触发开关
	public static boolean BANNER_AD_LIST_ENABLE=false;
	// 详情AD广告触发开关
	public static boolean BANNER_AD_DETAIL_ENABLE=false;
	// Banner广告ID
	public static String BANNER_AD_ID="";
	// 全屏AD广告触发开关
	public static boolean INTERSITIAL_AD_ENABLE=false;
	// 全屏AD广告触发ID
	public static String INTERSITIAL_AD_ID="";
	// 全屏AD广告触发全屏广告链接
	public static String INTERSITIAL_AD_LINK="";
	// 插屏广告ID
	public static String INSERT_AD_ID="";
	//插入插屏广告的分类
	public static String INSERT_AD_CAT="";
	//插入插屏广告的位置
	public static String INSERT_AD_POSITION="";
	
	/* google ad setting end */
	
	/* actionbar setting start */
	public static String ACTIONBAR_COLOR="b2d235";
	public static String ACTIONBAR_TEXT_COLOR="ffffff";
	public static boolean ACTIONBAR_SHOW_LOGO=true;
	/* actionbar setting end */
	
	
	/* GCM setting start */
	//GCM Enable
	public static boolean GCM_ENABLE=false;
	public static String GCM_REGISTER_URL="http://notify.example/app/andriodTokenCollect.php";
	public static String GCM_UNREGISTER_URL="http://notify.example/app/andriodUnRigister.php";
	public static String GCM_SENDER_ID="YOUR_GCM_SENDER_ID";
	public static String WECHAT_APP_ID="YOUR_WECHAT_APP_ID";
	/* GCM setting end */
	
	/* var setting start */
	public static final String CONTENT_FOLDER = "content" + File.separator;
	/**
	 * Folder names end in File.separator so a file name can be appended directly, e.g.
	 * IMAGE_FOLDER + "a.png" gives "images/a.png" where the separator is '/'.
	 */
	public static final String IMAGE_FOLDER = "images" + File.separator;
	public static final String CLIENT_FOLDER = "client" + File.separator;
	public static final String CACHE_FOLDER = ".cache" + File.separator;
	public static final String BOOKMARK_FOLDER = ".bookmark" + File.separator;
	public static final String VERSION = "version";
	public static final String URL = "url";
	/* var setting end */

	public static final String TIME = "time";
	public static final String NEWS_ID="news_id";
	public static final String NEWS_ID_LIST="news_id_list";
	public static final String NEWS_DATE="news_date";
	public static final String NEWS_DATE_LIST="news_date_list";
	public static final String CAT_ID = "cat_id";
	public static final String AD_ID = "ad_id";
	public static final String FILE = "file";
	public static final String ORDERING = "ordering";
	public static final String NEWS = "news";
	public static final String APP_LOCAL_VERSION = "app_local_version";
	public static final String APP_IS_UPDATE = "app_is_update";
	public static final String FILTER_CATEGORY = "filter_category";
	public static final String DOWNLOAD_BUNDLE = "download_bundle";
	public static final String FONT_SIZE = "font_size";
	public static final String TTS_RATE = "tts_rate";
	
	public static final String APP_UPDATE_TITLE = "APP_UPDATE_TITLE";
	public static final String APP_APK_URL = "APP_APK_URL";
	public static final String APP_VERSION = "APP_VERSION";
	public static final String APP_FORCE_UPDATE = "APP_FORCE_UPDATE";

	public static final String HTML_FORCE_UPDATE = "HTML_FORCE_UPDATE";
	public static final String HTML_VERSION = "HTML_VERSION";


	public static final String APP_FORCE_UPDATE_MSG = "APP_FORCE_UPDATE_MSG";
	public static final String APP_OPTION_UPDATE_MSG = "APP_OPTION_UPDATE_MSG";
	public static final String NEWS_TITLE = "news_title";

	public static final String COLOR = "color";
	public static final String TITLE = "title";
	public static final String HTML = "html";
	
	public static final String GCM="GCM";

	public static final String DISPLAY_MESSAGE_ACTION = "com.garvanex.picoen.DISPLAY_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";
	
}
