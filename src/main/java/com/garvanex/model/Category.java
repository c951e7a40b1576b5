/*
 * Holds one category's id, title, file, ordering, color and visible and news flags, all set by the
 * single constructor and each changeable afterward through its own setter.
 */
package com.garvanex.model;

public class Category {
	
	private String cid;
	private String title;
	private String file;
	private String ordering;
	private String color;
	private boolean visiable;
	private boolean isnews;
	
	/**
	 * Boolean getter uses the get prefix here, while the visible flag uses is.
	 */
	public boolean getIsnews() {
		return isnews;
	}

	public void setIsnews(boolean isnews) {
		this.isnews = isnews;
	}
	
	public String getOrdering() {
		return ordering;
	}

	public void setOrdering(String ordering) {
		this.ordering = ordering;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getFile() {
		return file;
	}
	
	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}
	
	public void setFile(String file) {
		this.file = file;
	}

	public boolean isVisiable() {
		return visiable;
	}

	public void setVisiable(boolean visiable) {
		this.visiable = visiable;
	}

	public Category(String cid, String title, String file, String ordering, String color, boolean visiable, boolean isnews){
		this.cid = cid;
		this.title = title;
		this.file = file;
		this.ordering = ordering;
		this.color = color;
		this.visiable = visiable;
		this.isnews = isnews;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	// 客户端默认调用
	@Override
	public String toString() {
		// Only the title is returned, so anything that renders a Category as text shows just its
		// title, or null when no title was set.
		return title;
	}
	
}
