/*
 * Caches Response objects by request URL in two tiers. The first is an in-memory LRU map weighted
 * by Response.size in KB. The second is optional JSON files, named by the MD5 of the URL, under
 * the app's external or internal cache directory. getInstance returns one shared instance, and
 * init must run before any disk path can be resolved; until then only memory works. writeResponse
 * picks tiers by cacheType. getResponse checks memory, then disk, and puts disk hits back into
 * memory.
 */
package com.netease.ntunisdk.evonet.base;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;

import com.netease.ntunisdk.evonet.Response;

import java.io.File;

/**
 * 缓存
 */
public class Cache {

    private static final String DIR = "CommonNet";
    /**
     * Measured in KB, matching Response.size; with the 1.5 factor the memory limit becomes 1.5 ×
     * 5120 = 7680.
     */
    private static final int MAX_CACHE_MEMORY_SIZE = 5 * 1024;// KB
    /**
     * 缓存保存文件的最大值
     */
    private static final int MAX_FILE_SIZE_IN_CACHE = 20 * 1024;// KB
    /**
     * 内存缓存上限相对 MAX_CACHE_MEMORY_SIZE 的倍数
     */
    private static final float MAX_CACHE_FACTOR = 1.5f;
    private static Cache sInstance;
    private LruCache<String, Response> mMemoryCache;
    private String mCacheDir = null;
    private String mCacheBinaryDir = null;
    private boolean hasInited = false;
    private boolean isStorageOK = true;

    private Cache() {
        // LruCache limits the sum of sizeOf values, so the cache holds about 7680 KB of responses
        // before evicting the least recently used.
        int maxCacheSize = Math.round(MAX_CACHE_FACTOR * MAX_CACHE_MEMORY_SIZE);
        mMemoryCache = new LruCache<String, Response>(maxCacheSize) {
            @Override
            protected int sizeOf(String key, Response value) {
                if (value == null) {
                    return 0;
                }
                return value.size();
            }
        };
    }

    public static Cache getInstance() {
        synchronized (Cache.class) {
            if (sInstance == null) {
                sInstance = new Cache();
            }
        }
        return sInstance;
    }

    /**
     * Runs only once; contexts passed on later calls are ignored. The main directory must be
     * resolved first because the binary directory is built inside it.
     */
    public synchronized void init(Context context) {
        if (hasInited) {
            return;
        }
        mCacheDir = getCacheDir(context);
        mCacheBinaryDir = getBinaryCacheDir(context);
        // Marks storage unusable when no cache directory could be created.
        if (TextUtils.isEmpty(mCacheDir)) {
            isStorageOK = false;
        }
        hasInited = true;
    }

    /**
     * 所有二进制文件的缓存文件夹应该在此cache文件夹下
     */
    private String getBinaryCacheDir(Context context) {
        if (TextUtils.isEmpty(mCacheDir)) {
            return null;
        }
        File dir = new File(mCacheDir, "files");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        } else {
            return dir.getAbsolutePath();
        }
    }

    private String getCacheDir(Context context) {

        // Falls back to internal cache storage when external storage gives no directory.
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        File dir = new File(cacheDir, DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        } else {
            return dir.getAbsolutePath();
        }
    }

    /**
     * 通过URL生成保存在本地的文件地址
     */
    private String getLocalFilePath(String url) {
        if (!TextUtils.isEmpty(mCacheDir) && !TextUtils.isEmpty(url)) {
            File dir = new File(mCacheDir);
            // Hashing gives every URL a fixed-length file name free of path characters; an empty
            // hash gives no path.
            String md5Url = Utils.md5(url);
            if (TextUtils.isEmpty(md5Url)) {
                return null;
            }
            File localFile = new File(dir, md5Url);
            return localFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * 二进制文件用原来的文件名地址
     */
    private String getBinaryLocalFilePath(String url) {
        if (!TextUtils.isEmpty(mCacheBinaryDir) && !TextUtils.isEmpty(url)) {
            File dir = new File(mCacheBinaryDir);
            // The file name is the URL's last path segment, without the query: a path ending in
            // /img/logo.png gives logo.png. URLs sharing that segment map to the same file.
            String filename = Uri.parse(url).getLastPathSegment();
            if (TextUtils.isEmpty(filename)) {
                return null;
            }
            File localFile = new File(dir, filename);
            return localFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * cacheType 0 caches nothing, 2 caches in memory and on disk, and any other value caches in
     * memory only.
     */
    synchronized public void writeResponse(Response response, int cacheType) {
        // 0: 不缓存
        if (cacheType == 0) {
            return;
        }
        if (response == null) {
            return;
        }
        String requestUrl = response.url;
        if (TextUtils.isEmpty(requestUrl)) {
            return;
        }
        // 提交到到内存
        mMemoryCache.put(requestUrl, response);
        // 2: 同时提交到到文本
        if (cacheType == 2) {
            String filePath = getLocalFilePath(requestUrl);
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            if (!Utils.isTextContent(response.contentType)) {
                String binaryFilePath = getBinaryLocalFilePath(requestUrl);
                // Sets the path on the same object already stored in memory. The JSON record is
                // written only when a path exists; the body bytes themselves are not written here.
                response.httpBodyFile = binaryFilePath;
                if (binaryFilePath != null) {
                    Utils.writeFile(filePath, response.toJSON().toString());
                }
            } else {
                // Text responses with an empty body are kept in memory only.
                if (!TextUtils.isEmpty(response.httpBody)) {
                    Utils.writeFile(filePath, response.toJSON().toString());
                }
            }
        }
    }

    public Response getResponse(String url) {
        Response response = mMemoryCache.get(url);
        if (response != null) {
            return response;
        }

        String cacheFile = getLocalFilePath(url);
        // Files are read as UTF-8; a missing or empty file means a cache miss.
        String responseJson = Utils.readFile(cacheFile, "utf-8");
        if (TextUtils.isEmpty(responseJson)) {
            return null;
        }
        response = Response.fromJSON(responseJson);
        if (response != null) {
            // 二进制文件，以文件地址来保存，非文本内容。
            if (!Utils.isTextContent(response.contentType) && TextUtils.isEmpty(response.httpBodyFile)) {
                return null;
            }
            mMemoryCache.put(url, response);
        }
        return response;
    }
}
