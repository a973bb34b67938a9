// Small working replacement of the NetEase push client (there is no push server here):
// a push message as the app's receiver gets it.
package com.netease.push.utils;

public class NotifyMessage {
    private final String id;
    private final String title;
    private final String msg;

    public NotifyMessage(String id, String title, String msg) {
        this.id = id;
        this.title = title;
        this.msg = msg;
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getMsg() { return msg; }

    @Override
    public String toString() {
        return "NotifyMessage{id=" + id + ", title=" + title + ", msg=" + msg + "}";
    }
}
