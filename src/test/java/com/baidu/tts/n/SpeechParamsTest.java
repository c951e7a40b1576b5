package com.baidu.tts.n;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpeechParamsTest {

	@Test
	public void defaultsAreChineseUtf8AndFive() {
		d<Object> params = new d<Object>();
		assertEquals(com.baidu.tts.f.h.ZH.a(), params.y());
		assertEquals(com.baidu.tts.f.d.UTF8.a(), params.w());
		assertEquals(com.baidu.tts.f.d.UTF8.b(), params.x());
		assertEquals("5", params.B());
		assertEquals("5", params.C());
		assertEquals("5", params.D());
		assertEquals(0L, params.A());
	}

	@Test
	public void numericValueParsesWholeNumbersOnly() {
		d<Object> params = new d<Object>();
		params.q("42");
		assertEquals(42L, params.A());
		params.q("4.2");
		assertEquals(0L, params.A());
		params.q(null);
		assertEquals(0L, params.A());
	}
}
