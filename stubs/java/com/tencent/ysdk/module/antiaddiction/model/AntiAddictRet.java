// Stand-in for Tencent YSDK (a sign-in and billing service, not rebuilt here).
package com.tencent.ysdk.module.antiaddiction.model;

/** An anti-addiction instruction: type 1 and 2 a prompt, 3 a web page; modal 1 ends the game. */
public class AntiAddictRet {
    public int type;
    public int modal;
    public String title;
    public String content;
    public String url;

    public AntiAddictRet(int type, int modal, String title, String content, String url) {
        this.type = type;
        this.modal = modal;
        this.title = title;
        this.content = content;
        this.url = url;
    }

    @Override
    public String toString() {
        return "AntiAddictRet{type=" + type + ", modal=" + modal + ", title=" + title + ", url=" + url + "}";
    }
}
