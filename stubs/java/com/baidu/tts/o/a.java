// Stand-in for com.baidu.tts.o.a of the Baidu TTS SDK, the base class of com.baidu.tts.n.d;
// d calls none of its members.
package com.baidu.tts.o;

public class a<T> {
}
