/*
 * Orders JSON objects ascending by their ordering string parsed as an integer, so "2" sorts before
 * "10", which plain text comparison would reverse.
 */
package com.garvanex.model;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class CompareJSONObject implements Comparator<JSONObject> {

	Integer ordering1;
	Integer ordering2;
	int result;
	@Override
	public int compare(JSONObject obj1, JSONObject obj2) {
		
		try {
			ordering1 = Integer.valueOf(obj1.getString("ordering"));
			ordering2 = Integer.valueOf(obj2.getString("ordering"));
			result = ordering1.compareTo(ordering2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}


}
