/*
 * Static helpers used while loading a skin. They build an asset manager over a package file and
 * wrap it in SkinResources with a chosen locale. They also load a typeface from assets or from a
 * file, and copy a packaged asset into private storage. Building the locale also changes the JVM
 * default locale.
 */
package com.netease.ntunisdk.core.skins;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.netease.ntunisdk.core.logs.LoggingCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;

final class SkinUtils {

    /**
     * A null path, or any failure in the reflective addAssetPath call, returns the context's own
     * assets, so lookups then resolve against the host package.
     */
    static AssetManager createAssetManager(Context c, String path) {
        if (path == null) {
            return c.getAssets();
        }
        
        AssetManager mAssetManager = null;
        try {
            mAssetManager = AssetManager.class.newInstance();
            Class<?>[] types = new Class[1];
            types[0] = String.class;
            Method mAddAssetPath = mAssetManager.getClass().getMethod("addAssetPath", types);
            Object[] args = new Object[1];
            args[0] = path;
            mAddAssetPath.invoke(mAssetManager, args);
        } catch (Exception e) {
            LoggingCore.logStacktrace(e);
            mAssetManager = c.getAssets();
        }
        return mAssetManager;
    }

    static Resources createResources(Resources curr, AssetManager asm, String language, String country) {
        LoggingCore.d("orientation:" + curr.getConfiguration().orientation);
        Configuration cf = curr.getConfiguration();
        // createLocale also calls Locale.setDefault, so the process-wide default locale changes
        // here.
        cf.setLocale(SkinUtils.createLocale(language, country));
        return new SkinResources(curr, asm, curr.getDisplayMetrics(), cf);
    }

    @Nullable
    static Typeface loadTypeface(String path, AssetManager asm) {
        // An empty path or a null asset manager gives null, as does any loading failure below.
        if (asm == null || TextUtils.isEmpty(path)) {
            return null;
        }

        LoggingCore.d("font origin path:" + path);
        if (path != null) {
            try {
                // A path containing "assets/" keeps only what follows its first occurrence, so
                // "assets/fonts/a.ttf" loads "fonts/a.ttf" from the asset manager. A path with
                // "assets" but no "assets/" splits into one part, and the resulting index error is
                // caught as null.
                if (path.contains("assets")) {
                    String[] pathStr = path.split("assets/", 2);
                    String fontPath = pathStr[1];
                    LoggingCore.d("font path:" + fontPath);
                    return Typeface.createFromAsset(asm, fontPath);
                } else {
                    return Typeface.createFromFile(path);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static Locale createLocale(String language, String country) {
        Locale ret = buildLocale(language, country);
        Locale.setDefault(ret);
        return ret;
    }

    static void copyAsset(Context c, String path, String fileName) throws IOException {
        if (path == null) {
            throw new IOException("file path is null");
        }
        File file = new File(path);
        boolean exists = file.exists();
        // An existing file is reused only once a load has completed since the last reset;
        // otherwise it is overwritten from the asset.
        if (exists && SkinManager.getInstance().hasLoaded()) {
            return ;
        }
        InputStream in = c.getAssets().open(fileName);
        FileOutputStream out = new FileOutputStream(path);
        int read;
        byte[] buffer = new byte[1024];
        // Copies in 1024-byte chunks and stops when read returns 0 or -1.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        out.flush();
        in.close();
        out.close();
    }

    private static Locale buildLocale(String language, String country) {
        // Empty values default to English and US.
        if (TextUtils.isEmpty(language)) {
            language = "en";
        }
        if (TextUtils.isEmpty(country)) {
            country = "US";
        }
        return new Locale(language, country);
    }

}
