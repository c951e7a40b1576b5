// Stand-in for com.baidu.tts.f.h of the Baidu TTS SDK: the languages, with the one constant and the
// one member that com.baidu.tts.n.d uses.
package com.baidu.tts.f;

public enum h {
	ZH("ZH");

	private final String code;

	h(String code) {
		this.code = code;
	}

	/**
	 * @return the language code
	 */
	public String a() {
		return code;
	}
}
