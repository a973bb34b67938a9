/*
 * Builds share bundles for QQ and Qzone and posts the actual Tencent share calls to the main
 * thread, reporting to the listener given at construction. Each call replaces the shared bundle
 * field, and the posted task reads that field when it runs. The three-argument forms reuse the
 * image URL as the target URL; the four-argument forms take a separate target.
 */
package com.tencent.ysdk.shell;

import android.os.Bundle;

import com.tencent.tauth.Tencent;
import com.tencent.ysdk.shell.framework.AppContextHolder;

import java.util.ArrayList;

public class QQShareHelper {
    private Tencent tencent;
    private QQShareModule.ShareListener listener;
    /**
     * Rebuilt by every share call; the posted task reads it at run time, so it sends whichever
     * bundle was stored last.
     */
    private Bundle bundle;
    
    public QQShareHelper(Tencent tencent, QQShareModule.ShareListener listener) {
        this.tencent = tencent;
        this.listener = listener;
    }
    
    public void shareToQQ(String imageUrl, String title, String summary) {
        this.bundle = new Bundle();
        // req_type is 1 in all four share methods.
        this.bundle.putInt("req_type", 1);
        this.bundle.putString("title", title);
        this.bundle.putString("summary", summary);
        this.bundle.putString("imageUrl", imageUrl);
        // Without a separate target, the image URL doubles as the link target.
        this.bundle.putString("targetUrl", imageUrl);
        
        // QQ shares carry the app name from the held context; the Qzone methods do not set it.
        String appName = AppUtils.getAppName(AppContextHolder.getInstance().getContext());
        this.bundle.putString("appName", appName);
        
        // The share runs later on the main thread, and the top activity is fetched then, not when
        // this method is called.
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                QQShareHelper.this.tencent.shareToQQ(
                    AppContextHolder.getInstance().getTopActivity(),
                    QQShareHelper.this.bundle,
                    QQShareHelper.this.listener
                );
            }
        });
    }
    
    public void shareToQQ(String imageUrl, String targetUrl, String title, String summary) {
        this.bundle = new Bundle();
        this.bundle.putInt("req_type", 1);
        this.bundle.putString("title", title);
        this.bundle.putString("summary", summary);
        this.bundle.putString("imageUrl", imageUrl);
        this.bundle.putString("targetUrl", targetUrl);
        
        String appName = AppUtils.getAppName(AppContextHolder.getInstance().getContext());
        this.bundle.putString("appName", appName);
        
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                QQShareHelper.this.tencent.shareToQQ(
                    AppContextHolder.getInstance().getTopActivity(),
                    QQShareHelper.this.bundle,
                    QQShareHelper.this.listener
                );
            }
        });
    }
    
    public void shareToQzone(String imageUrl, String title, String summary) {
        this.bundle = new Bundle();
        this.bundle.putInt("req_type", 1);
        this.bundle.putString("title", title);
        this.bundle.putString("summary", summary);
        // Here too the image URL is reused as the target link.
        this.bundle.putString("targetUrl", imageUrl);
        
        // The image goes in as a one-item string list under imageUrl, unlike the single string
        // used for QQ.
        ArrayList<String> imageList = new ArrayList<>();
        imageList.add(imageUrl);
        this.bundle.putStringArrayList("imageUrl", imageList);
        
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                QQShareHelper.this.tencent.shareToQzone(
                    AppContextHolder.getInstance().getTopActivity(),
                    QQShareHelper.this.bundle,
                    QQShareHelper.this.listener
                );
            }
        });
    }
    
    public void shareToQzone(String imageUrl, String targetUrl, String title, String summary) {
        this.bundle = new Bundle();
        this.bundle.putInt("req_type", 1);
        this.bundle.putString("title", title);
        this.bundle.putString("summary", summary);
        // Only the target differs from the three-argument Qzone form.
        this.bundle.putString("targetUrl", targetUrl);
        
        ArrayList<String> imageList = new ArrayList<>();
        imageList.add(imageUrl);
        this.bundle.putStringArrayList("imageUrl", imageList);
        
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                QQShareHelper.this.tencent.shareToQzone(
                    AppContextHolder.getInstance().getTopActivity(),
                    QQShareHelper.this.bundle,
                    QQShareHelper.this.listener
                );
            }
        });
    }
}
