// Stand-in for the NetEase UniSDK core (a sign-in and billing service, not rebuilt here):
// what the game shares.
package com.netease.ntunisdk.base;

import android.graphics.Bitmap;

public class ShareInfo {
    private String title;
    private String text;
    private String desc;
    private String link;
    private int shareChannel;
    private Bitmap shareBitmap;

    public void setTitle(String title) { this.title = title; }

    public void setText(String text) { this.text = text; }

    public void setDesc(String desc) { this.desc = desc; }

    public void setLink(String link) { this.link = link; }

    public void setShareChannel(int shareChannel) { this.shareChannel = shareChannel; }

    public void setShareBitmap(Bitmap shareBitmap) { this.shareBitmap = shareBitmap; }

    @Override
    public String toString() {
        return "ShareInfo{channel=" + shareChannel + ", title=" + title + ", text=" + text + ", desc=" + desc
                + ", link=" + link + ", bitmap=" + (shareBitmap == null ? "none"
                : shareBitmap.getWidth() + "x" + shareBitmap.getHeight() + " #" + Integer.toHexString(shareBitmap.getPixel(0, 0)))
                + "}";
    }
}
