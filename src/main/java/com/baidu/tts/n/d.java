package com.baidu.tts.n;

/**
 * Speech相关参数
 */
public class d<T> extends com.baidu.tts.o.a<T> {

    /**
     * a, b and c all start as "5". Their setters store any string without checking it.
     */
    private String a = "5";

    private String b = "5";

    private String c = "5";

    /**
     * 语言
     */
    private String language = com.baidu.tts.f.h.ZH.a();

    /**
     * 编码
     */
    private com.baidu.tts.f.d encoding = com.baidu.tts.f.d.UTF8;

    private String f = "0";

    /**
     * @return the encoding
     */
    public String w() {
        return encoding.a();
    }

    public String x() {
        return encoding.b();
    }

    /**
     * @param encoding
     *            the encoding to set
     */
    public void a(com.baidu.tts.f.d encoding) {
        this.encoding = encoding;
    }

    /**
     * @return the language
     */
    public String y() {
        return language;
    }

    /**
     * @param value
     *            the language to set
     */
    public void p(String value) {
        this.language = value;
    }

    public void q(String value) {
        this.f = value;
    }

    public String z() {
        return f;
    }

    /**
     * Parses the value set by q as a long. Any text that is not a whole number, including null,
     * yields 0, e.g. "42" gives 42 and "4.2" gives 0.
     */
    public long A() {
        long value = 0;
        try {
            value = Long.parseLong(f);
        } catch (Exception e) {
            // 非数字时返回0
        }

        return value;
    }

    public String B() {
        return a;
    }

    public void r(String value) {
        this.a = value;
    }

    public String C() {
        return b;
    }

    public void s(String value) {
        this.b = value;
    }

    public String D() {
        return c;
    }

    public void t(String value) {
        this.c = value;
    }

}
