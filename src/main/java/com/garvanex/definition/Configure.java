/*
 * Holds category lists and maps, the position map, a global config map and a date in one
 * process-wide Configure object. getInstance creates it on first use, and setInstance can replace
 * it. Each field stays null until its setter runs. Getters return the stored collections
 * themselves, so changes made through them are seen by every caller of getInstance.
 */
package com.garvanex.definition;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvanex.model.Category;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class Configure implements Parcelable {

	/**
	 * Both getInstance and setInstance read or write this only while holding the Configure.class
	 * lock.
	 */
	private static Configure instance = null;

	private LinkedHashMap<String, Category> catMap = null;
	private ArrayList<Category> catList=null;
	private ArrayList<Category> filterCatList=null;
	private String[] catArray = null;
	private TreeMap<String, String> positionMap = null;
	private Map<String, String> globalConfMap=null;
	
	private String date = null;

	@Override
	public int describeContents() {
		// Returning 0 declares that no file descriptors are carried in the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

	/**
	 * Being private, the constructor leaves getInstance as the only way to create an instance
	 * here.
	 */
	private Configure() {

	}

	public Map<String,String> getGlobalConfMap( ){
		return globalConfMap;
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String[] getCatArray() {
		return catArray;
	}

	public void setCatArray(String[] catArray) {
		this.catArray = catArray;
	}

	public TreeMap<String, String> getPositionMap() {
		return positionMap;
	}

	public ArrayList<Category> getCatList() {
		return catList;
	}

	public void setCatList(ArrayList<Category> catList) {
		this.catList=catList;
	}
	
	public ArrayList<Category> getFilterCatList() {
		return filterCatList;
	}

	public void setFilterCatList(ArrayList<Category> filterCatList) {
		this.filterCatList=filterCatList;
	}

	public void setPositionMap(TreeMap<String, String> positionMap) {
		this.positionMap = positionMap;
	}
	
	public void setGlobalConfMap(Map<String, String> globalConfMap){
		this.globalConfMap=globalConfMap;
	}
	
	public LinkedHashMap<String, Category> getCatMap() {
		return catMap;
	}

	public void setCatMap(LinkedHashMap<String, Category> catMap) {
		this.catMap = catMap;
	}

	public static Configure getInstance() {
		// The null check and the creation share one lock, so two threads calling this at the same
		// time for the first time get the same object.
		synchronized (Configure.class) {
			if (instance == null) {
				instance = new Configure();
			}
			return instance;
		}

	}

	/**
	 * Passing null makes the next getInstance build a fresh Configure with every field null.
	 */
	public static void setInstance(Configure instance) {
		synchronized (Configure.class) {
			Configure.instance = instance;
		}
	}

}
