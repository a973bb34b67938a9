/*
 * Builds two skins from a context and a skin package path. The origin skin wraps the context's own
 * resources, theme, assets and package name. The proxy skin wraps resources loaded from the
 * package file. The path is resolved first, with a bare asset name copied into private storage,
 * and then checked by SkinSecurity; only a file that passes yields a proxy. Any exception inside
 * the constructor ends with skinProxy null, while originSkin keeps whatever was already filled in,
 * and the caller reads both fields after construction.
 */
package com.netease.ntunisdk.core.skins;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;

final class SkinLoader {
    Skin skinProxy;
    Skin originSkin;

    private String skinPath;
    private String fontPath;
    private String country;
    private String language;

    SkinLoader(Context c, String skinPath, String fontPath, String country, String language) {
        try {
            this.fontPath = fontPath;
            this.country = country;
            this.language = language;
            this.skinPath = skinPath;

            skinProxy = new Skin();
            originSkin = new Skin();
            skinProxy.path = skinPath;
            originSkin.path = skinPath;
            originSkin.mRes = c.getResources();
            originSkin.mTheme = c.getTheme();
            originSkin.mAssetManager = c.getAssets();
            try {
                String pkgName = c.getPackageName();
                PackageManager pm = c.getPackageManager();
                PackageInfo info = pm.getPackageInfo(pkgName, 0);
                originSkin.mPackageName = info.packageName;
            } catch (Exception e) {
                // An empty name, not null, marks a failed lookup.
                originSkin.mPackageName = "";
            }

            // init skin file path
            File src = new File(skinPath);
            String src_name = src.getName();
            String dStr = c.getDir("skin", Context.MODE_PRIVATE).getPath() + File.separator + src_name;
            String old = skinPath;
            try {
                // A path with no parent directory, such as a bare file name, is read as an asset
                // name: it is copied to the private "skin" directory and the copy is what gets
                // verified and loaded.
                if (src.getParent() == null) {
                    SkinUtils.copyAsset(c, dStr, old);
                    old = dStr;
                } else if (!src.exists()) {
                    throw new IOException("file not exist!!");
                }
                boolean valid = true;
                SkinSecurity ss = new SkinSecurity(c, old);
                valid = ss.verifySkin(old);

                if (valid) {
                    AssetManager asm = SkinUtils.createAssetManager(c, old);
                    Resources res = SkinUtils.createResources(originSkin.mRes, asm, this.country, this.language);

                    skinProxy.mRes = res;
                    skinProxy.mPackageName = ss.getPackageName();
                    skinProxy.mAssetManager = asm;
                    // The font is read through the host's asset manager, not the skin package's.
                    skinProxy.mTypeface = SkinUtils.loadTypeface(this.fontPath, originSkin.mAssetManager);

                    // The new theme copies the host theme's attributes but resolves them through
                    // the skin resources.
                    Resources.Theme theme = res.newTheme();
                    theme.setTo(originSkin.mTheme);
                    skinProxy.mTheme = theme;
                } else {
                    skinProxy = null;
                }
            } catch (Exception e) {
                skinProxy = null;
            }
        } catch (Exception e) {
            skinProxy = null;
        }
    }
}
