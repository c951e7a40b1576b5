package com.garvanex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	private static final Pattern IMG_SRC = Pattern.compile(
			"<img\\b[^>]*?\\bsrc\\s*=\\s*([\"'])(.*?)\\1", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * @return the src of each img tag, in order; empty for null or html without images
	 */
	public static List<String> getImgSrc(String html) {
		List<String> list = new ArrayList<String>();
		if (html == null) {
			return list;
		}
		Matcher matcher = IMG_SRC.matcher(html);
		while (matcher.find()) {
			list.add(matcher.group(2));
		}
		return list;
	}

	/**
	 * @return text cut to length plus suffix when it is longer than length, else text
	 */
	public static String crop(String text, int length, String suffix) {
		if (text.length() > length) {
			return text.substring(0, length) + suffix;
		}
		return text;
	}
}
