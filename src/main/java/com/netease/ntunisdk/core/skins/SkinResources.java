/*
 * Resources subclass built for a skin package that splits lookups by the package byte of each id.
 * Ids whose top byte is 0x7f or more go to the skin asset manager through super, and all others go
 * to the host resources passed in. getBoolean and getString first remap the id through
 * SkinManager.getId, while getInteger, getLayout and both getDrawable overloads use the id
 * unchanged.
 */
package com.netease.ntunisdk.core.skins;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * 自定义资源加载器
 *
 */
public class SkinResources extends Resources {
    /**
     * Compared with id >> 24: 0x7f0c0001 gives 0x7f and is served by the skin, while 0x01040000
     * gives 0x01 and goes to the host.
     */
    private final int skinPackageId = 0x7f; // values of app package identifier
    private final Resources originResources; // origin resources of host app
    
    /**
     * The host resources serve only as the fallback for non-app ids.
     */
    public SkinResources(Resources hostResources, AssetManager assetManager, DisplayMetrics metrics,
                         Configuration config) {
        super(assetManager, metrics, config);
        originResources = hostResources;
    }
    
    @Override
    public boolean getBoolean(int id) {
        if (id >> 24 >= skinPackageId) {
            return super.getBoolean(SkinManager.getInstance().getId(id));
        }
        return originResources.getBoolean(id);
    }
    
    @Override
    public Drawable getDrawable(int id) {
        // Skin drawable failures give null rather than throwing, and id 0 also gives null instead
        // of reaching the host.
        if (id >> 24 >= skinPackageId) {
            try {
                return super.getDrawable(id);
            } catch (Exception e) {
                return null;
            }
        }
        if(id == 0){
        	return null;
        }
        return originResources.getDrawable(id);
    }
    
    /**
     * The themed overload needs API 21; failures for skin ids likewise give null.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Drawable getDrawable(int id, Theme theme) {
        if (id >> 24 >= skinPackageId) {
            try {
                return super.getDrawable(id, theme);
            } catch (Exception e) {
                return null;
            }
        }
        return originResources.getDrawable(id, theme);
    }
    
    @Override
    public int getInteger(int id) {
        if (id >> 24 >= skinPackageId) {
            return super.getInteger(id);
        }
        return originResources.getInteger(id);
    }
    
    @Override
    @NonNull
    public XmlResourceParser getLayout(int id) {
        if (id >> 24 >= skinPackageId) {
            return super.getLayout(id);
        }
        return originResources.getLayout(id);
    }
    
    @Override
    public String getString(int id) {
        if (id >> 24 >= skinPackageId) {
            return super.getString(SkinManager.getInstance().getId(id));
        }
        return originResources.getString(id);
    }

}
