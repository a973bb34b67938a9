/*
 * Process-wide holder of the active skin, which every lookup consults to choose between the host's
 * own resources (origin) and a loaded skin package (proxy). init records callbacks and refreshes
 * the origin from an activity. It then finishes at once, or reuses a complete proxy after
 * rebuilding its resources for that activity, or loads the package on a background thread via
 * SkinLoadTask and SkinLoader with callbacks delivered on the main looper. The proxy is used only
 * while isSkinReady holds, meaning it is non-null and state is READY; reset drops it and sends
 * lookups back to the origin. Host ids are mapped to skin ids by entry name through getId.
 */
package com.netease.ntunisdk.core.skins;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.netease.ntunisdk.core.logs.LoggingCore;
import com.netease.ntunisdk.core.skins.audio.SoundBox;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SkinManager{


    public static final String SUPPORT_SKIN_VERSION = "1.0.0";
    private static SkinManager instance;
    /**
     * True while init has a load in progress; init calls made meanwhile only queue their callback.
     */
    private boolean loading = false;
    private Skin skinProxy;
    private Skin originSkin;
    private String skinPath;
    private String fontPath;
    private String country = "US";
    private String language = "en";
    /**
     * When false, init never starts a background load.
     */
    private boolean asyncLoad = false;

    /**
     * One of the SkinState values; only READY lets lookups use the proxy.
     */
    private int state = SkinState.IDLE;
    private final AtomicBoolean skinValid = new AtomicBoolean(false);
    /**
     * Set once a background load reports, whether or not it succeeded. SkinUtils.copyAsset reuses
     * an existing skin file only while this is set, and reset clears it.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);

    /**
     * Callbacks queued across init calls; each is invoked once and the list is then cleared.
     */
    private final ArrayList<SkinInitCallback> callbacks = new ArrayList<>();
    public interface SkinInitCallback {
        void onFinish();
    }

    private SkinManager() {
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls get the same
     * object.
     */
    public static synchronized SkinManager getInstance() {
        if (instance == null) {
            instance = new SkinManager();
        }
        return instance;
    }

    @Nullable
    public AssetManager getAssetManager() {
        // Falls back to the host assets when no skin is ready, and gives null only if prepare or
        // init has never set the origin.
        if (isSkinReady() && skinProxy != null) {
            return skinProxy.mAssetManager;
        } else if (originSkin != null) {
            return originSkin.mAssetManager;
        } else {
            return null;
        }
    }

    /**
     * 通过skin中对应资源获取颜色
     */
    public int getColor(int id) {
        int resId = 0;
        if (isSkinReady()) {
            resId = getId(id);
            // A mapped id of 0, meaning the name is absent from the skin, or any other failure in
            // this lookup returns Color.WHITE; the getId step above is outside this try.
            try {
                return skinProxy.mRes.getColor(resId);
            } catch (Exception e) {
                return Color.WHITE;
            }
        }
        // Also reached with an unset origin, whose NullPointerException is caught the same way.
        try {
            return originSkin.mRes.getColor(id);
        } catch (Exception e) {
            return Color.WHITE;
        }
    }

    /**
     * 获取dimens.xml中值
     */
    public int getDimensionPixelOffset(int id) {
        int resId = 0;
        if (isSkinReady()) {
            resId = getId(id);
            // Unlike getColor, lookup failures here propagate to the caller.
            return skinProxy.mRes.getDimensionPixelOffset(resId);
        }
        return originSkin.mRes.getDimensionPixelOffset(id);
    }

    public int getDimensionPixelOffset(String id) {
        // The name is resolved in whichever package is active, so the skin's own dimen of that
        // name wins once ready; an unknown name gives id 0, which the lookup rejects with an
        // exception.
        int resId = getResId(id, "dimen");
        if (isSkinReady()) {
            return skinProxy.mRes.getDimensionPixelOffset(resId);
        } else {
            return originSkin.mRes.getDimensionPixelOffset(resId);
        }
    }

    /**
     * 当外包皮肤包时正确获取其中的对应资源ID
     */
    public int getId(int originId) {
        // id >> 24 takes the package byte: 0x7f0b0012 gives 0x7f and may be remapped, while a
        // framework id such as 0x01080000 gives 0x01 and is returned unchanged. Only entries whose
        // name contains "noah_game__" are remapped, by looking up the same entry name and type in
        // the skin package; getIdentifier returns 0 when the skin lacks it.
        if (isSkinReady() && originId >> 24 >= 0x7f) {
            // Passing no context means an unset origin gives null here instead of being prepared.
            String resName = getEntryName(null, originId);
            if (resName != null && resName.contains("noah_game__")) {
                String typeName = originSkin.mRes.getResourceTypeName(originId);
                return skinProxy.mRes.getIdentifier(resName, typeName, skinProxy.mPackageName);
            }
        }
        return originId;
    }

    public int getInteger(int id) {
        int resId = 0;
        if (isSkinReady()) {
            resId = getId(id);
            return skinProxy.mRes.getInteger(resId);
        }
        return originSkin.mRes.getInteger(id);
    }

    /**
     * 获取layout.xml
     */
    public View getLayout(Context context, int originId, @Nullable ViewGroup parent, boolean attachToRoot) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The entry name is read before the readiness check, so an unset origin is first filled
        // from the given context.
        String resName = getEntryName(context, originId);
        if (isSkinReady() && resName != null && resName.contains("noah_game__")) {
            // Any failure inflating the skin layout, including a mapped id of 0, falls back to the
            // host layout; on success every TextView in the tree gets the skin typeface.
            try {
                View ret = inflater.inflate(getInstance().getId(originId), parent, attachToRoot);
                replaceFont(ret, skinProxy != null ? skinProxy.mTypeface : null);
                return ret;
            } catch (Exception e) {
                return inflater.inflate(originId, parent, attachToRoot);
            }
        } else {
            return inflater.inflate(originId, parent, attachToRoot);
        }
    }

    public Skin getOrigin() {
        return originSkin;
    }

    public Resources getOriginResources() {
        if (originSkin == null) {
            return null;
        }
        return originSkin.mRes;
    }

    /**
     * Returns 0 when the name is unknown in the active package; throws if no skin is ready and the
     * origin was never set.
     */
    public int getResId(String name, String defType) {
        Skin skin;
        if (isSkinReady()) {
            skin = skinProxy;
        } else {
            skin = originSkin;
        }
        return skin.mRes.getIdentifier(name, defType, skin.mPackageName);
    }

    public Skin getSkinProxy() {
        return skinProxy;
    }

    /**
     * Null rather than the host resources when no skin is ready, unlike getAssetManager.
     */
    public Resources getSkinResources() {
        if (isSkinReady()) {
            return skinProxy.mRes;
        } else {
            return null;
        }
    }

    public Typeface getTypeFace() {
        if (isSkinReady()) {
            return skinProxy.mTypeface;
        } else {
            return null;
        }
    }

    public boolean hasLoaded() {
        return loaded.get();
    }

    public synchronized void init(Activity activity, SkinInitCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
        // The load already running will deliver this callback when it finishes.
        if (loading) {
            return ;
        }
        // The origin is refreshed from this activity on every call, including repeat calls; a null
        // activity leaves it as it was and is handled below.
        if (activity != null) {
            prepare(activity);
        }
        state = SkinState.LOADING;
        loading = true;

        // Without an activity, or with background loading off, callbacks fire on the calling
        // thread with state back at IDLE, so isSkinReady is false afterwards even if a proxy
        // exists.
        if (activity == null || !asyncLoad) {
            loading = false;
            state = SkinState.IDLE;
            int size = callbacks.size();
            for (int i = 0; i < size; i++) {
                callbacks.get(i).onFinish();
            }
            callbacks.clear();
            return ;
        }
        // Bound to the main looper so callbacks of a background load run on the main thread; the
        // message content is not read.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public final void handleMessage(Message message) {
                loading = false;
                int size = callbacks.size();
                for (int i = 0; i < size; i++) {
                    callbacks.get(i).onFinish();
                }
                callbacks.clear();
            }
        };

        final String path = skinPath;
        // A proxy from an earlier load counts as complete only when its resources, assets and
        // theme are all set.
        skinValid.set(skinProxy != null
                && skinProxy.mRes != null
                && skinProxy.mAssetManager != null
                && skinProxy.mTheme != null
        );
        // 皮肤包已加载完整时直接基于当前Activity重建资源与字体
        if (skinValid.get()) {
            // The existing skin asset manager is reused; only the configuration, display metrics
            // and locale come from this activity.
            skinProxy.mRes = SkinUtils.createResources(activity.getResources(), skinProxy.mAssetManager, country, language);
            skinProxy.mTypeface = SkinUtils.loadTypeface(fontPath, activity.getAssets());
            state = SkinState.READY;
            loading = false;
            int size = callbacks.size();
            for (int i = 0; i < size; i++) {
                callbacks.get(i).onFinish();
            }
            callbacks.clear();
            return ;
        }
        // The thread gets the path captured above, so a setSkinPath call during the load does not
        // affect it.
        new Thread(new SkinLoadTask(activity, path, fontPath, country, language, new SkinLoadListener() {
            @Override
            public final synchronized void onSkinLoaded(Skin proxy, Skin origin) {
                loaded.set(true);

                // Success needs both skins; the loader's origin replaces the one prepare built,
                // and SoundBox reloads its sounds.
                if (proxy != null && origin != null) {
                    skinValid.set(true);
                    skinProxy = proxy;
                    originSkin = origin;
                    state = SkinState.READY;
                    SoundBox.getInstance().loadSounds();
                } else {
                    skinValid.set(false);
                    state = SkinState.IDLE;
                }
                handler.sendEmptyMessage(1000);
                loading = false;
            }
        }), "skin-loading—thread").start();
    }

    public boolean isSkinReady() {
        if (skinProxy == null) {
            return false;
        } else {
            return state == SkinState.READY;
        }
    }

    /**
     * Refreshes the origin from the context on each call, but looks up the package name only while
     * it is empty, so a failed lookup stored as "" is retried on the next call.
     */
    public void prepare(Context context) {
        if (originSkin == null) {
            originSkin = new Skin();
        }
        originSkin.mRes = context.getResources();
        originSkin.mAssetManager = context.getAssets();
        originSkin.mTheme = context.getTheme();
        originSkin.path = "";
        if (TextUtils.isEmpty(originSkin.mPackageName)) {
            try {
                String pkgName = context.getPackageName();
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(pkgName, 0);
                originSkin.mPackageName = info.packageName;
            } catch (Exception e) {
                originSkin.mPackageName = "";
            }
        }
    }

    /**
     * Walks the tree depth-first; any TextView subclass such as a Button takes the typeface, and
     * other views without children are left alone. A null view or typeface does nothing.
     */
    public void replaceFont(View v, Typeface tf) {
        if (v == null || tf == null) {
            return ;
        }

        if (v instanceof TextView) {
            ((TextView)v).setTypeface(tf);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
                replaceFont(((ViewGroup)v).getChildAt(i), tf);
            }
        }
    }

    /**
     * Drops the proxy but keeps the origin, so lookups fall back to the host resources; clearing
     * loaded makes the next copyAsset overwrite an existing skin file.
     */
    public synchronized void reset() {
        if (skinProxy != null) {
            skinProxy.reset();
        }
        skinProxy = null;
        skinValid.set(false);
        loaded.set(false);
        loading = false;
        state = SkinState.IDLE;
        SoundBox.getInstance().loadSounds();
    }

    /**
     * Read by later loads and by init when it rebuilds an existing proxy.
     */
    public void setCountry(String country, String language) {
        this.language = language;
        this.country = country;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public void setSkinPath(String skinPath) {
        this.skinPath = skinPath;
    }

    /**
     * With a context, an unset origin is prepared first; without one the result is null. An id
     * unknown to the host resources throws from getResourceEntryName.
     */
    private String getEntryName(Context context, int originId) {
        if (originSkin == null && context != null) {
            prepare(context);
        }
        if (originSkin == null) {
            return null;
        }
        return originSkin.mRes.getResourceEntryName(originId);
    }

    interface SkinLoadListener {
        void onSkinLoaded(Skin proxy, Skin origin);
    }

    /**
     * Runs a SkinLoader on the background thread and reports its two skins; any exception or Error
     * reports (null, null), which the listener treats as failure.
     */
    static final class SkinLoadTask implements Runnable {
        Context context;
        SkinLoadListener listener;
        String skinPath;
        
        private String fontPath;
        private String country;
        private String language;

        SkinLoadTask(Context c, String skinPath, String fontPath, String country, String language, SkinLoadListener listener) {
            this.listener = listener;
            this.context = c;
            this.skinPath = skinPath;
            this.fontPath = fontPath;
            this.country = country;
            this.language = language;
            LoggingCore.d("skin path:" + skinPath);
        }

        @Override
        public final void run() {

            try {
                SkinLoader loader = new SkinLoader(context, skinPath, fontPath, country, language);
                Skin proxy = loader.skinProxy;
                Skin origin = loader.originSkin;
                if (listener != null) {
                    listener.onSkinLoaded(proxy, origin);
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onSkinLoaded(null, null);
                }
            } catch (Error e) {
                if (listener != null) {
                    listener.onSkinLoaded(null, null);
                }
            } finally {
                // Drops the reference to the activity once loading ends.
                context = null;
            }
        }
    }

    /**
     * Plain int constants 1, 2 and 3 used for the state field.
     */
    static final class SkinState {
        protected SkinState() {}

        public static final int IDLE = 1;
        public static final int LOADING = IDLE + 1;
        public static final int READY = LOADING + 1;

        private static final int[] stateValues = {IDLE, LOADING, READY};
    }
}
