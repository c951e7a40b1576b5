// Stand-in for com.baidu.tts.f.d of the Baidu TTS SDK: the text encodings, with the one constant and
// the members that com.baidu.tts.n.d uses.
package com.baidu.tts.f;

public enum d {
	UTF8("utf-8", "UTF8");

	private final String encoding;
	private final String otherName;

	d(String encoding, String otherName) {
		this.encoding = encoding;
		this.otherName = otherName;
	}

	/**
	 * @return the encoding name, "utf-8"
	 */
	public String a() {
		return encoding;
	}

	/**
	 * @return the other name of the encoding, "UTF8"
	 */
	public String b() {
		return otherName;
	}
}
