package com.garvanex.model;

import android.graphics.Bitmap;

import java.util.List;

/**
 * A bookmarked article as listed on the bookmarks screen.
 */
public class Article {

	private String newsid;
	private String newstypeid;
	private String newstitle;
	private String newscontent;
	private String newstext;
	private String modifytime;
	private List<String> imgurl;
	private Bitmap imgBitmap;

	public Article(String newsid, String newstypeid, String newstitle, String newscontent,
			String newstext, String modifytime, List<String> imgurl, Bitmap imgBitmap) {
		this.newsid = newsid;
		this.newstypeid = newstypeid;
		this.newstitle = newstitle;
		this.newscontent = newscontent;
		this.newstext = newstext;
		this.modifytime = modifytime;
		this.imgurl = imgurl;
		this.imgBitmap = imgBitmap;
	}

	public String getNewsid() {
		return newsid;
	}

	public String getNewstypeid() {
		return newstypeid;
	}

	public String getNewstitle() {
		return newstitle;
	}

	public String getNewscontent() {
		return newscontent;
	}

	public String getModifytime() {
		return modifytime;
	}

	public Bitmap getImgBitmap() {
		return imgBitmap;
	}
}
