/*
 * Stores network queue items and retry id lists for one named queue in a private SharedPreferences
 * file. Each item is saved under "item_" plus its id as the string from its marshal(). The resend
 * list and each tagged delay list are saved as comma-joined id strings. A caller saves an item,
 * appends its id to the resend or a delay list, later reads the list back as ids, restores each
 * item and removes it when done. Every write uses apply(), and only the append methods are
 * synchronized on the instance, which serializes their read-then-write of a list string.
 */
package com.netease.ntunisdk.evonet;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.ntunisdk.evonet.base.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 队列缓存层 - 处理队列项的持久化存储
 *
 * 功能：
 * 1. 保存队列项到 SharedPreferences
 * 2. 从 SharedPreferences 恢复队列项
 * 3. 管理待重试队列
 * 4. 管理延迟重试队列
 * 5. 管理队列项的生命周期
 */
public class CommonNetQueueCache {

    /**
     * Besides naming the queue in log lines, this picks the preference file, so two caches with
     * the same name share one file.
     */
    private final String queueName;
    /**
     * Holds the application context rather than the caller's, so a cache kept past an activity's
     * life does not pin that activity.
     */
    private final Context context;
    // 使用 volatile 保证双重检查锁定的安全性
    private volatile SharedPreferences sp;
    private final Object spLock = new Object(); // SharedPreferences 初始化锁

    /**
     * getCachedItemCount counts keys by this prefix; the list keys ("resend" and
     * "resend_<tag>_delay") never start with it, so they are not counted.
     */
    private static final String KEY_QUEUE_ITEM_PREFIX = "item_";
    /**
     * Also the first segment of every delay key, so only the exact key "resend" is the resend
     * list.
     */
    private static final String KEY_QUEUE_RESEND = "resend";
    private static final String KEY_QUEUE_DELAY = "delay";
    private static final String TAG = "UniSDK_QueueCache";

    /**
     * 构造函数
     * @param context 应用上下文（自动转换为 ApplicationContext）
     * @param queueName 队列名称
     * @throws IllegalArgumentException 如果 context 或 queueName 为 null/空
     */
    public CommonNetQueueCache(Context context, String queueName) {
        // Both checks throw before any field is set, so a half-built cache never exists.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (TextUtils.isEmpty(queueName)) {
            throw new IllegalArgumentException("Queue name cannot be empty");
        }
        // 转换为 ApplicationContext 避免内存泄漏
        this.context = context.getApplicationContext();
        // Must be set before getSharedPref runs below, because the file name is built from
        // queueName.
        this.queueName = queueName;

        // 在构造函数中初始化 SharedPreferences（线程安全）
        getSharedPref();
    }

    /**
     * 保存队列项到缓存
     * @param item 队列项
     * @return 是否保存成功
     */
    public boolean saveItem(CommonNetQueue.QueueItem item) {
        if (item == null) {
            Logger.w(TAG,"saveItem: item is null");
            return false;
        }

        // Null only if getSharedPreferences threw in the constructor and throws again on this
        // retry.
        SharedPreferences sharedPreferences = getSharedPref();
        if (sharedPreferences == null) {
            Logger.e(TAG,"saveItem: SharedPreferences is null");
            return false;
        }

        // 序列化队列项
        String serialized = marshalItem(item);
        // An empty or null result means marshalling failed; the old entry under this id is removed
        // so restoreItem cannot return a stale earlier version.
        if (TextUtils.isEmpty(serialized)) {
            Logger.w(TAG,"saveItem: marshal failed for id=" + item.id);
            // 序列化失败时清理可能存在的旧数据
            sharedPreferences.edit()
                    .remove(KEY_QUEUE_ITEM_PREFIX + item.id)
                    .apply();
            return false;
        }

        // 保存到 SharedPreferences
        sharedPreferences.edit()
                .putString(KEY_QUEUE_ITEM_PREFIX + item.id, serialized)
                .apply();

        Logger.d(TAG,"saveItem: saved id=" + item.id);
        // True means the write was queued by apply(), not that it reached disk.
        return true;
    }

    /**
     * 从缓存恢复队列项
     * @param id 队列项 ID
     * @return 队列项，如果不存在或恢复失败返回 null
     */
    public CommonNetQueue.QueueItem restoreItem(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        SharedPreferences sharedPreferences = getSharedPref();
        if (sharedPreferences == null) {
            Logger.e(TAG,"restoreItem: SharedPreferences is null");
            return null;
        }

        // 读取序列化数据
        String serialized = sharedPreferences.getString(KEY_QUEUE_ITEM_PREFIX + id, "");
        // A missing key yields the "" default and is treated the same as no data.
        if (TextUtils.isEmpty(serialized)) {
            Logger.d(TAG,"restoreItem: no data for id=" + id);
            return null;
        }

        // 反序列化队列项
        CommonNetQueue.QueueItem item = CommonNetQueue.NewQueueItem();
        // unmarshal fills a fresh item from NewQueueItem; any exception it throws returns null but
        // leaves the stored entry in place.
        try {
            item.unmarshal(serialized);

            // A null method returns null and keeps the entry, unlike the bodiless POST case below.
            if (item.method == null) {
                Logger.d(TAG,"restoreItem: invalid method for id=" + id);
                return null;
            }

            // POST 请求必须有 body（使用 getBodyStr() 检查）
            if (item.method == NetMethod.POST &&
                (TextUtils.isEmpty(item.getBodyStr()) &&
                 (item.bodyPairs == null || item.bodyPairs.isEmpty()))) {
                // A POST counts as bodiless only when getBodyStr() is empty and bodyPairs is null
                // or empty; such an entry is deleted so it is not restored again.
                Logger.d(TAG,"restoreItem: POST without body, id=" + id);
                // 清理无效的缓存数据
                removeItem(id);
                return null;
            }

            Logger.d(TAG,"restoreItem: restored id=" + id);
            return item;
        } catch (Exception e) {
            Logger.e(TAG,"restoreItem: unmarshal failed for id=" + id +
                    ", error=" + e.getMessage());
            return null;
        }
    }

    /**
     * 删除队列项缓存
     * @param id 队列项 ID
     */
    public void removeItem(String id) {
        // Only the item entry is removed; the id stays in any resend or delay list, where a later
        // restoreItem returns null for it.
        if (TextUtils.isEmpty(id)) {
            return;
        }

        SharedPreferences sharedPreferences = getSharedPref();
        if (sharedPreferences == null) {
            Logger.e(TAG,"removeItem: SharedPreferences is null");
            return;
        }

        sharedPreferences.edit()
                .remove(KEY_QUEUE_ITEM_PREFIX + id)
                .apply();

        Logger.d(TAG,"removeItem: removed id=" + id);
    }

    /**
     * 添加到待重试队列
     * @param id 队列项 ID
     */
    public synchronized void addToResendQueue(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }

        SharedPreferences sharedPreferences = getSharedPref();
        if (sharedPreferences == null) {
            Logger.e(TAG,"addToResendQueue: SharedPreferences is null");
            return;
        }

        // 获取现有队列
        String existing = sharedPreferences.getString(KEY_QUEUE_RESEND, "");
        // Ids are appended without a duplicate check: existing "a,b" plus "c" gives "a,b,c", and
        // adding "b" again gives "a,b,c,b".
        String newQueue = TextUtils.isEmpty(existing) ? id : existing + "," + id;

        sharedPreferences.edit()
                .putString(KEY_QUEUE_RESEND, newQueue)
                .apply();

        Logger.d(TAG,"addToResendQueue: added id=" + id);
    }

    /**
     * 批量添加到待重试队列
     * @param idListStr 逗号分隔的 ID 列表
     */
    public synchronized void addToResendQueueBatch(String idListStr) {
        if (TextUtils.isEmpty(idListStr)) {
            return;
        }

        SharedPreferences sharedPreferences = getSharedPref();
        if (sharedPreferences == null) {
            Logger.e(TAG,"addToResendQueueBatch: SharedPreferences is null");
            return;
        }

        String existing = sharedPreferences.getString(KEY_QUEUE_RESEND, "");
        // The input is appended as given: existing "a" plus "b,,c" gives "a,b,,c", and parseIdList
        // later drops the empty piece.
        String newQueue = TextUtils.isEmpty(existing) ? idListStr : existing + "," + idListStr;

        sharedPreferences.edit()
                .putString(KEY_QUEUE_RESEND, newQueue)
                .apply();

        // The logged count comes from split, which keeps inner empty pieces, so "b,,c" logs 3.
        Logger.d(TAG,"addToResendQueueBatch: added " +
                idListStr.split(",").length + " items");
    }

    /**
     * 获取待重试队列
     * @return 待重试的队列项 ID 列表
     */
    public List<String> getResendQueue() {
        // Reading builds a fresh list and does not remove the ids from storage; call
        // clearResendQueue once they are handled.
        SharedPreferences sharedPreferences = getSharedPref();
        if (sharedPreferences == null) {
            Logger.e(TAG,"getResendQueue: SharedPreferences is null");
            return new ArrayList<>();
        }

        String queueStr = sharedPreferences.getString(KEY_QUEUE_RESEND, "");
        return parseIdList(queueStr);
    }

    /**
     * 清空待重试队列
     */
    public void clearResendQueue() {
        SharedPreferences sharedPreferences = getSharedPref();
        if (sharedPreferences == null) {
            Logger.e(TAG,"clearResendQueue: SharedPreferences is null");
            return;
        }

        // Writes "" instead of removing the key; getResendQueue reads "" as an empty list.
        sharedPreferences.edit()
                .putString(KEY_QUEUE_RESEND, "")
                .apply();

        Logger.d(TAG,"clearResendQueue: cleared");
    }

    /**
     * 添加到延迟重试队列
     * @param id 队列项 ID
     * @param tag 延迟队列标签
     */
    public synchronized void addToDelayQueue(String id, String tag) {
        // A delay entry needs both an id and a tag, because the tag selects the key.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(tag)) {
            return;
        }

        SharedPreferences sharedPreferences = getSharedPref();
        if (sharedPreferences == null) {
            Logger.e(TAG,"addToDelayQueue: SharedPreferences is null");
            return;
        }

        // Each tag has its own list, e.g. tag "net" uses key "resend_net_delay".
        String delayKey = buildDelayQueueKey(tag);
        String existing = sharedPreferences.getString(delayKey, "");
        String newQueue = TextUtils.isEmpty(existing) ? id : existing + "," + id;

        sharedPreferences.edit()
                .putString(delayKey, newQueue)
                .apply();

        Logger.d(TAG,"addToDelayQueue: added id=" + id + 
                ", tag=" + tag);
    }

    /**
     * 获取延迟队列
     * @param tag 延迟队列标签
     * @return 延迟队列中的 ID 列表
     */
    public List<String> getDelayQueue(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return new ArrayList<>();
        }

        SharedPreferences sharedPreferences = getSharedPref();
        if (sharedPreferences == null) {
            Logger.e(TAG,"getDelayQueue: SharedPreferences is null");
            return new ArrayList<>();
        }

        String delayKey = buildDelayQueueKey(tag);
        String queueStr = sharedPreferences.getString(delayKey, "");
        return parseIdList(queueStr);
    }

    /**
     * 清空延迟队列
     * @param tag 延迟队列标签
     */
    public void clearDelayQueue(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        SharedPreferences sharedPreferences = getSharedPref();
        if (sharedPreferences == null) {
            Logger.e(TAG,"clearDelayQueue: SharedPreferences is null");
            return;
        }

        // Like the resend list, the key stays with an empty value.
        String delayKey = buildDelayQueueKey(tag);
        sharedPreferences.edit()
                .putString(delayKey, "")
                .apply();

        Logger.d(TAG,"clearDelayQueue: cleared tag=" + tag);
    }

    /**
     * 序列化队列项
     * @param item 队列项
     * @return 序列化字符串，失败时返回空字符串
     */
    public String marshalItem(CommonNetQueue.QueueItem item) {
        // Both null and a thrown exception map to "", which saveItem treats as failure, as it does
        // a marshal() that returns "" or null.
        if (item == null) {
            return "";
        }
        try {
            return item.marshal();
        } catch (Exception e) {
            Logger.e(TAG,"marshalItem: failed for id=" + item.id + 
                    ", error=" + e.getMessage());
            return "";
        }
    }

    /**
     * 获取缓存的队列项数量
     * @return 缓存的队列项数量（不包括元数据）
     */
    public int getCachedItemCount() {
        SharedPreferences sharedPreferences = getSharedPref();
        if (sharedPreferences == null) {
            Logger.e(TAG,"getCachedItemCount: SharedPreferences is null");
            return 0;
        }

        try {
            int count = 0;
            // Counts only keys with the item prefix, so list keys are excluded whether they are
            // filled or emptied; any failure yields 0.
            Map<String, ?> allEntries = sharedPreferences.getAll();
            for (String key : allEntries.keySet()) {
                if (key.startsWith(KEY_QUEUE_ITEM_PREFIX)) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            Logger.e(TAG,"getCachedItemCount: failed, error=" + e.getMessage());
            return 0;
        }
    }

    /**
     * 清空所有缓存数据
     * 
     * 警告：此操作会删除所有缓存的队列项、待重试队列、延迟队列等数据
     */
    public void clearAll() {
        SharedPreferences sharedPreferences = getSharedPref();
        if (sharedPreferences == null) {
            Logger.e(TAG,"clearAll: SharedPreferences is null");
            return;
        }

        // clear() removes every key in this queue's file: all items, the resend list and every
        // delay list. Other queues have their own files and are untouched.
        sharedPreferences.edit()
                .clear()
                .apply();

        Logger.w(TAG,"clearAll: all cache cleared");
    }

    /**
     * 获取 SharedPreferences（延迟初始化，线程安全）
     * 使用双重检查锁定模式确保线程安全
     * @return SharedPreferences，失败时返回 null
     */
    private SharedPreferences getSharedPref() {
        // Double-checked locking on the volatile sp. If getSharedPreferences throws, sp stays null
        // and each later call retries under the lock.
        if (sp == null) {
            synchronized (spLock) {
                if (sp == null) {
                    try {
                        sp = context.getSharedPreferences("HTTPQ_" + queueName, Context.MODE_PRIVATE);
                    } catch (Exception e) {
                        Logger.e(TAG,"getSharedPref: failed, error=" + e.getMessage());
                    }
                }
            }
        }
        return sp;
    }

    /**
     * 构建延迟队列键
     * @param tag 延迟队列标签
     * @return 键名
     */
    private String buildDelayQueueKey(String tag) {
        // For example, tag "net" gives "resend_net_delay".
        return KEY_QUEUE_RESEND + "_" + tag + "_" + KEY_QUEUE_DELAY;
    }

    /**
     * 解析 ID 列表字符串
     * @param idListStr 逗号分隔的 ID 列表字符串
     * @return ID 列表
     */
    private List<String> parseIdList(String idListStr) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(idListStr)) {
            return result;
        }

        // Splits on commas, trims each piece and drops blanks, keeping order and duplicates: " a,
        // ,b," gives [a, b].
        String[] items = idListStr.split(",");
        for (String item : items) {
            if (!TextUtils.isEmpty(item.trim())) {
                result.add(item.trim());
            }
        }
        return result;
    }
}
