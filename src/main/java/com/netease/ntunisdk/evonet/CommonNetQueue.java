/*
 * Queues HTTP requests per named queue and runs them on a CommonNetTask, keeping a cached copy of
 * each request so that failed or unsent ones can be sent again later. getInstance maps a name to
 * one shared instance. init must run first to set the callback and create the cache. The get, post
 * and http helpers build a QueueItem and pass it to addItem. Each item is sent on the task thread,
 * its Response goes to a callback on the UI thread, and the callback's boolean result decides
 * whether the item is parked in the resend queue. close saves waiting items to that queue, and
 * checkResend, checkResendDelay or checkResendByThread restore and requeue them.
 */
package com.netease.ntunisdk.evonet;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.utils.Crypto;
import com.netease.ntunisdk.base.utils.clientlog.ClientLog;
import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.base.Utils;
import com.netease.ntunisdk.evonet.core.SDKContext;
import com.netease.ntunisdk.httpdns.HttpDNSProxy;

import java.io.File;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * 请确保{@link CommonNetQueue#close()}被正确调用
 * 每个队列名称对应一个单例实例，除非调用{@link CommonNetQueue#clear()}，否则实例不会被释放
 */
public class CommonNetQueue {

    /**
     * 网络队列名称
     * 用于区分不同业务类型的网络请求
     */
    public static final String HTTPQUEUE_PAY = "PAY";      // 支付相关队列
    /**
     * Fallback queue: getInstance and the constructor map any name that fails isValidQueueName to
     * this one.
     */
    public static final String HTTPQUEUE_COMMON = "UniSDK";  // 通用队列
    public static final String HTTPQUEUE_LOG = "LOG";      // 日志队列
    
    /**
     * 允许的队列名称列表
     * 只有在此列表中的队列名称才是有效的
     */
    static final String[] ALLOWED_QUEUES = {
        HTTPQUEUE_PAY,
        HTTPQUEUE_COMMON,
        HTTPQUEUE_LOG
    };


    /**
     * Validated queue name; it keys s_instances, names the cache and the CommonNetTask, and is
     * written into each item's queueName before sending.
     */
    private String m_name;

    /**
     * Queue-wide callback, set only by the first init that completes; it receives every upload
     * result and the results of items that carry no callback of their own.
     */
    private HTTPCallback m_callback;

    private String TAG = "UniSDK HTTPQ_";

    /**
     * One instance per validated name; entries are added only inside the synchronized getInstance
     * and stay until clear().
     */
    private static Map<String, CommonNetQueue> s_instances = new TreeMap<>();

    /**
     * Created by init and nulled by resetInitState; every use checks for null, so before init
     * items are still sent but nothing is saved, resent or delayed.
     */
    private CommonNetQueueCache cache;

    /**
     * 是否已进行初始化
     * volatile 确保多线程可见性
     */
    private volatile boolean isInitialized = false;

    /**
     * Task runner fetched by queue name; requests, resend passes and uploads all run on it, and
     * close empties and shuts it down.
     */
    private CommonNetTask netTask;

    private CommonNetQueue(String name) {
        TAG += name;
        
        // 验证队列名称是否在允许列表中
        if (!isValidQueueName(name)) {
            // 不在允许列表中，使用默认队列名称
            Logger.i("Invalid queue name: " + name + ". Must be one of: " + 
                    HTTPQUEUE_PAY + ", " + HTTPQUEUE_COMMON + ", " + HTTPQUEUE_LOG);
            m_name = HTTPQUEUE_COMMON;
            Logger.i("Use default queue: " + name);
        } else {
            m_name = name;
        }
        
        // The task is looked up by the validated name, so a queue that fell back to the default
        // uses the common queue's task.
        netTask = CommonNetTask.getInstance(m_name);
    }

    public static synchronized CommonNetQueue getInstance(String name) {
        // 验证队列名称
        if (!isValidQueueName(name)) {
            // 不在允许列表中，使用默认队列名称
            String actualQueueName = name;
            // Example: getInstance("pay") fails the case-sensitive check and returns the same
            // instance as getInstance("UniSDK").
            name = HTTPQUEUE_COMMON;
            Logger.i("Invalid queue name: " + actualQueueName + ". Must be one of: " + 
                    HTTPQUEUE_PAY + ", " + HTTPQUEUE_COMMON + ", " + HTTPQUEUE_LOG);
            Logger.i("Use default queue: " + name);
        }
        
        CommonNetQueue instance = s_instances.get(name);
        if (instance == null) {
            instance = new CommonNetQueue(name);
            s_instances.put(name, instance);
        }
        return instance;
    }

    /**
     * Drops the references without calling close on them, so a later getInstance builds a fresh
     * instance that needs init again before caching works.
     */
    public static void clear(){
        if(s_instances!=null){
            s_instances.clear();
        }
    }
    
    /**
     * 初始化网络队列
     * 统一的初始化入口，确保幂等性和线程安全
     * 
     * @param ctx Android Context
     * @param callback HTTP回调接口
     */
    public synchronized void init(Context ctx, HTTPCallback callback) {
        Logger.i(TAG, "init, ctx=" + ctx + ", isInitialized=" + isInitialized);
        
        // 参数校验
        if (ctx == null) {
            Logger.w(TAG, "init: context is null, skip initialization");
            return;
        }
        
        // 幂等性检查：避免重复初始化
        if (isInitialized) {
            Logger.d(TAG, "init: already initialized, skip duplicate initialization " +
                    "(callback will not be updated)");
            return;
        }
        
        // 保存回调接口（内部回调）
        this.m_callback = callback;
        
        // 保存上下文到 SDKContext
        SDKContext.getInstance().setContext(ctx);
        
        // 创建缓存实例
        cache = new CommonNetQueueCache(ctx, m_name);
        
        // HttpDNS 初始化
        if (Utils.isSupportHttpDns()) {
            HttpDNSProxy.getInstance().init(ctx);
        }
        
        // 标记为已初始化
        isInitialized = true;
        
        Logger.i(TAG, "init: initialization completed");
    }
    
    /**
     * 检查是否已初始化
     * 
     * @return true 表示已完成初始化
     */
    public boolean isInitialized() {
        return isInitialized;
    }
    
    /**
     * 重置初始化状态
     */
    void resetInitState() {
        this.isInitialized = false;
        this.cache = null;
    }
    
    /**
     * 关闭网络队列
     * <p>
     * 功能说明：
     * 1. 收集队列中待执行的请求ID
     * 2. 将待执行的请求加入重发队列（以逗号分隔存储）
     * 3. 清空任务队列并停止任务调度器
     * 4. 注意：不会删除请求数据，下次启动时可以继续执行
     */
    public synchronized void close() {
        Logger.i(TAG, "close");
        
        try {
            // 步骤1：收集队列中待执行的请求ID
            String pendingIds = collectPendingRequestIds();
            
            // 步骤2：将待执行的请求加入重发队列（批量存储）
            if (!TextUtils.isEmpty(pendingIds) && cache != null) {
                // Only ids are stored here; the item bodies were saved while collecting, so
                // checkResend after the next start can restore them.
                cache.addToResendQueueBatch(pendingIds);
            }
            
            // 步骤3：清理任务队列并停止任务调度器
            if (netTask != null) {
                // 清空任务队列，移除所有未执行的任务
                netTask.clearQueue();
                // 停止任务调度器
                netTask.shutdown();
            }
            
        } catch (Exception e) {
            Logger.e(TAG, "close exception: " + e.getMessage());
        }
    }

    /**
     * 检查重发队列（异步处理）
     * <p>
     * 功能说明：<br>
     * 在任务队列中执行，恢复并重新提交之前未成功的网络请求。
     * </p>
     * <p>
     * 处理流程：<br>
     * 1. 从缓存中读取重发队列（包含需要重试的请求 ID 列表）<br>
     * 2. 清空重发队列标记（防止重复处理）<br>
     * 3. 遍历 ID 列表，逐个恢复对应的请求项<br>
     * 4. 将请求重新提交到任务队列<br>
     * </p>
     * <p>
     * 注意事项：<br>
     * - 如果上下文为空或任务队列不可用，会跳过重发<br>
     * - 已从缓存中删除的项会被自动跳过<br>
     * </p>
     * 
     * @param proxy 代理处理器，用于在请求执行前对请求项进行预处理（可为 null）
     */
    public synchronized void checkResend(Proxy<Void, QueueItem> proxy) {
        // The pass runs as a task on netTask, behind the requests already waiting; each restored
        // item is then enqueued again through addItem.
        Logger.i(TAG, "checkResend");

        if (!isTaskAvailable()) {
            return;
        }

        // 在任务队列中执行重发处理
        netTask.execute(() -> processResendQueue(false, null, null, proxy));
    }

    /**
     * 检查延迟重发队列（异步处理）
     * <p>
     * 功能：
     * <p>
     * 该方法是专门用于处理延迟重发请求的，与 checkResend 不同的是：<br>
     * - checkResend 处理普通重发队列，恢复后立即提交<br>
     * - checkResendDelay 处理延迟重发队列，恢复后可以指定新的 URL<br>
     * </p>
     * 
     * @param url 重发请求的 url。如果为 null 或空字符串，则使用原始 URL
     * @param tag 延迟重发请求的标签，用于区分不同类别的延迟请求
     * @param proxy 代理处理器，用于在请求执行前对请求项进行预处理（可为 null）
     */
    public synchronized void checkResendDelay(String url, String tag, Proxy<Void, QueueItem> proxy) {
        Logger.i(TAG, "checkResendDelay, tag=" + tag);

        if (!isTaskAvailable()) {
            return;
        }

        // 在任务队列中执行延迟重发处理
        netTask.execute(() -> processResendQueue(true, tag, url, proxy));
    }
    
    /**
     * setBody runs before setHeaders, so a caller header with the exact key Content-type overrides
     * the one setBody adds. If NetMethod.fromString yields null, the item is still queued and
     * executeHttpRequest answers it with error code 14.
     */
    public void http(String method, String url, Map<String, String> bodyPairs, Boolean bSync, Map<String, String> headers) {
        Logger.i(TAG, String.format("%s, url=%s, bodyPairs=%s", method, url, bodyPairs));

        QueueItem item = NewQueueItem();
        item.method = NetMethod.fromString(method);
        item.url = url;
        item.setBody(bodyPairs);
        item.bSync = bSync;
        item.setHeaders(headers);

        addItem(item);
    }

    /**
     * Uploads bypass QueueItem: they are not cached, not retried and not collected by close. The
     * result reaches m_callback on the UI thread with a null transParam, and its boolean return is
     * ignored.
     */
    public void uploadBinary(String url, File file, String filename, Map<String, String> headers, Boolean bLong, UploadProgressCallback progress) {
        Logger.i(TAG, String.format("uploadBinary, url=%s, file=%s", url, file != null ? file.getName() : "null"));
        if (!isTaskAvailable()) {
            Logger.e(TAG, "NetTask is not available");
            return;
        }

        try {
            netTask.execute(() -> {
                final Response r = CommonNet.getInstance().uploadBinary(url, headers, file, filename, NetConfig.getDefault(), progress);
                SDKContext.getInstance().postUIRunnable(() -> {
                    if (m_callback != null) {
                        m_callback.processResult(r, null);
                    }
                });
            });
        } catch (Exception e) {
            Logger.e(TAG, "NetTask.execute uploadBinary exception: " + e.getMessage());
        }
    }

    /**
     * Same flow as uploadBinary, with formData sent alongside the file.
     */
    public void upload(String url, File file, String filename, Map<String, String> formData, Map<String, String> headers, Boolean bLong, UploadProgressCallback progress) {
        Logger.i(TAG, String.format("upload, url=%s, file=%s", url, file != null ? file.getName() : "null"));
        if (!isTaskAvailable()) {
            Logger.e(TAG, "NetTask is not available");
            return;
        }

        try {
            netTask.execute(() -> {
                final Response r = CommonNet.getInstance().upload(url, headers, file, filename, formData, NetConfig.getDefault(), progress);
                SDKContext.getInstance().postUIRunnable(() -> {
                    if (m_callback != null) {
                        m_callback.processResult(r, null);
                    }
                });
            });
        } catch (Exception e) {
            Logger.e(TAG, "NetTask.execute upload exception: " + e.getMessage());
        }
    }

    public void get(String url, Boolean bSync, Map<String, String> headers) {
        Logger.i(TAG, "get, url=" + url);

        QueueItem item = NewQueueItem();
        item.method = NetMethod.GET;
        item.url = url;
        item.bSync = bSync;
        item.setHeaders(headers);

        addItem(item);
    }

    public void get(String url, Map<String, String> params, Boolean bSync, Map<String, String> headers) {
        Logger.i(TAG, String.format("get, url=%s, params=%s", url, params));

        QueueItem item = NewQueueItem();
        item.method = NetMethod.GET;
        if (url.indexOf('?') < 0) {
            url += "?";
        } else if (!url.endsWith("&") && !url.endsWith("?")) {
            url += "&";
        }
        item.url = url + Utils.createLinkString(params, true, true);
        item.bSync = bSync;
        item.setHeaders(headers);

        addItem(item);
    }

    /**
     * The string is sent as-is under a JSON content type; prepareRequestBody prefers it over any
     * bodyPairs.
     */
    public void post(String url, String bodyStr, Boolean bSync, Map<String, String> headers) {
        Logger.i(TAG, String.format("post, url=%s, bodyStr=%s", url, bodyStr));

        QueueItem item = NewQueueItem();
        item.method = NetMethod.POST;
        item.url = url;
        item.setBody(bodyStr);
        item.bSync = bSync;
        item.setHeaders(headers);

        addItem(item);
    }

    /**
     * The pairs are URL-encoded only at send time, and are RSA-encrypted then if keyRSA is
     * non-empty.
     */
    public void post(String url, Map<String, String> bodyPairs, Boolean bSync, Map<String, String> headers) {
        Logger.i(TAG, String.format("post, url=%s, bodyPairs=%s", url, bodyPairs));

        QueueItem item = NewQueueItem();
        item.method = NetMethod.POST;
        item.url = url;
        item.setBody(bodyPairs);
        item.bSync = bSync;
        item.setHeaders(headers);

        addItem(item);
    }

    /**
     * A refused item (no context, task unavailable, or more than 256 waiting) is only logged and
     * not saved, so no later checkResend sees it. Wrapping it in QueueItemRunnable is what lets
     * collectPendingRequestIds find it at close.
     */
    public synchronized void addItem(QueueItem item) {
        Logger.d(TAG, "addItem, item=" + item);
        
        if (!isTaskAvailable()) {
            Logger.e(TAG, "NetTask is not available");
            return;
        }
        
        try {
            netTask.execute(new QueueItemRunnable(item));
        } catch (Exception e) {
            Logger.e(TAG, "NetTask.execute exception: " + e.getMessage());
        }
    }

    /**
     * Nothing is sent here: the item is saved and its id listed under type, and it is sent only
     * when checkResendDelay runs with that same tag.
     */
    public synchronized void addItemDelay(QueueItem item, String type) {
        Logger.d(TAG, "addItemDelay, item=" + item);
        
        if (cache == null) {
            Logger.w(TAG, "cache is null, skip addItemDelay");
            return;
        }
        
        cache.saveItem(item);
        cache.addToDelayQueue(item.id, type);
    }

    /**
     * 发送请求项，并在 UI 线程处理响应
     * 
     * @param item 请求项
     */
    private void send(QueueItem item) {
        Logger.d(TAG, "send itemId: " + item.id);

        // Saving before the request keeps the item cached while it is in flight; handleResponse
        // later either removes it or saves it again with one retry fewer.
        if (cache != null) {
            cache.saveItem(item);
        }

        // Blocks this task thread until the request finishes; the response is then handed to the
        // UI thread, so callbacks never run on the network thread.
        final Response response = executeHttpRequest(item);
        // 进入UI线程处理回调
        SDKContext.getInstance().postUIRunnable(new Runnable() {
            @Override
            public void run() {
                handleResponse(item, response);
            }
        });
    }
    
    /**
     * 判断队列任务是否可用
     * 
     * @return true 表示任务队列可用，false 表示不可用
     */
    private boolean isTaskAvailable() {
        if (SDKContext.getInstance().getContext() == null) {
            Logger.w(TAG, "context is null");
            return false;
        }
        
        if (netTask == null || !netTask.isAvailable()) {
            Logger.w(TAG, "NetTask is not available");
            return false;
        }
        
        // 判断队列是否已满（阈值：256）
        if (netTask.getQueueSize() > 256) {
            Logger.w(TAG, "Task queue is full");
            return false;
        }
        
        return true;
    }
    
    /**
     * 执行 HTTP 请求
     * 
     * @param item 请求项
     * @return 响应对象
     */
    private Response executeHttpRequest(QueueItem item) {
        // 验证请求方法
        if (item.method == null) {
            // Failures become Responses rather than exceptions: a null method gives code 14 here
            // and a CommonNet exception gives code 20, both with httpCode -1, and both still reach
            // the callback through handleResponse.
            Logger.e(TAG, String.format("executeHttpRequest: invalid method for item id=%s, url=%s", 
                item.id, item.url));
            
            Response errorResponse = new Response();
            errorResponse.code = 14;
            errorResponse.message = "Invalid HTTP method: null";
            errorResponse.url = item.url;
            errorResponse.httpCode = -1;
            
            return errorResponse;
        }
        
        // 设置队列名称
        item.queueName = m_name;
        
        // 准备请求体
        byte[] paramsBytes = prepareRequestBody(item);
        
        // 执行 HTTP 请求
        try {
            // 使用当前队列名称
            return CommonNet.getInstance().http(
                item.method,
                item.url,
                item.headers,
                paramsBytes,
                new NetConfig(item.connectionTimeout, item.soTimeout)
                    .setQueueName(m_name)
                    .setRetryTimes(item.leftRetry));
        } catch (Exception e) {
            Logger.e(TAG, String.format("executeHttpRequest: exception for item id=%s, error=%s", 
                item.id, e.getMessage()));
            
            Response errorResponse = new Response();
            errorResponse.code = 20;
            errorResponse.message = "Request execution failed: " + e.getMessage();
            errorResponse.url = item.url;
            errorResponse.httpCode = -1;
            
            return errorResponse;
        }
    }
    
    /**
     * 准备请求体
     * 
     * @param item 请求项
     * @return 请求体字节数组
     */
    private byte[] prepareRequestBody(QueueItem item) {
        // 优先使用 bodyStr
        if (!TextUtils.isEmpty(item.bodyStr)) {
            // A non-empty bodyStr wins even when bodyPairs are set; it is encoded with the
            // platform default charset.
            return item.bodyStr.getBytes();
        }
        
        // 使用 bodyPairs
        if (item.bodyPairs != null && !item.bodyPairs.isEmpty()) {
            try {
                // 构建 key=value&key=value 格式
                StringBuilder sb = new StringBuilder();
                // Example: pairs {a=1, b=""} encode to "a=1&b="; a null or empty value keeps its
                // key with nothing after =, and the order follows the map's iteration.
                for (Map.Entry<String, String> e : item.bodyPairs.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
                    sb.append("=");
                    if (!TextUtils.isEmpty(e.getValue())) {
                        sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
                    }
                }
                
                String bodyStr = sb.toString();
                
                // 如果需要RSA加密
                if (!TextUtils.isEmpty(item.keyRSA)) {
                    // The string from Crypto.rsaEncrypt replaces the form text, and the Encryption
                    // header marks the body as RSA-encrypted.
                    bodyStr = Crypto.rsaEncrypt(bodyStr.getBytes("UTF-8"), item.keyRSA);
                    if (item.headers != null) {
                        item.headers.put("Encryption", "rsa");
                    }
                }
                
                return bodyStr.getBytes();
            } catch (Exception e) {
                // Any encoding or encryption failure sends the request with no body instead of
                // failing it.
                Logger.w(TAG, "prepareRequestBody: failed to encode bodyPairs, error=" + e.getMessage());
                return null;
            }
        }
        
        // Items with neither body, such as GETs, send a null body.
        return null;
    }
    
    /**
     * 处理 HTTP 响应
     * 
     * @param item 请求项
     * @param response 响应对象
     */
    private void handleResponse(QueueItem item, Response response) {
        // 调用回调处理结果
        boolean needResend = invokeCallback(item, response);

        Logger.d(TAG, String.format("handleResponse, id=%s, needResend=%s", item.id, needResend));

        // 判断是否需要重发
        if (needResend && item.leftRetry > 0) {
            // 递减重试次数
            item.leftRetry--;

            // 保存到缓存并加入重发队列
            if (cache != null) {
                cache.saveItem(item);
                cache.addToResendQueue(item.id);
            }

            return;
        }

        // 重发次数已用完
        if (needResend && item.leftRetry <= 0) {
            Logger.w(TAG, "reach max retry limit");
        }

        // 从缓存中删除请求项
        if (cache != null) {
            // Reached on success, when no resend is wanted, or when retries are spent; deleting
            // the cached copy keeps a restart from replaying it.
            cache.removeItem(item.id);
        }
    }
    
    /**
     * 调用回调处理结果
     * 
     * @param item 请求项
     * @param response 响应对象
     * @return true 表示需要重发，false 表示不需要
     */
    private boolean invokeCallback(QueueItem item, Response response) {
        // The item's own callback takes priority. With no callback at all the result counts as no
        // resend and the item is removed. A restored item has no callback, because marshal does
        // not store one, so it falls back to m_callback.
        HTTPCallback cb = item.callback != null ? item.callback : m_callback;
        return cb != null && cb.processResult(response, item.transParam);
    }
    
    /**
     * 收集待执行的请求ID
     * <p>
     * 功能说明：
     * <br>
     * 1. 从任务队列迭代器中遍历所有待执行的 QueueItemRunnable
     * <br>
     * 2. 提取每个 runnable 中的 QueueItem（请求项）的 id 字段
     * <br>
     * 3. 使用逗号作为分隔符拼接所有 id
     * <br>
     * 4. 示例输出："id1,id2,id3"
     * </p>
     * 
     * @return 以逗号分隔的待执行请求ID字符串，如果没有则返回空字符串
     */
    private String collectPendingRequestIds() {
        StringBuilder sb = new StringBuilder();
        
        if (netTask == null || netTask.isQueueEmpty()) {
            return "";
        }
        
        Iterator<Runnable> it = netTask.getQueueIterator();
        if (it == null) {
            return "";
        }
        
        while (it.hasNext()) {
            Runnable next = it.next();
            // Resend, upload and uploadBinary tasks are lambdas with no item to record.
            if (!(next instanceof QueueItemRunnable)) {
                continue;
            }
            QueueItemRunnable item = (QueueItemRunnable) next;
            QueueItem qitem = item.mItem;
            // Items are saved only when they are sent, so a waiting one is saved here for
            // restoreItem to find after the restart.
            if (cache != null) {
                cache.saveItem(qitem);
            }
            
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(qitem.id);
        }
        
        return sb.toString();
    }

    /**
     * The only way to create a QueueItem outside this class, since its constructor is private;
     * each call gets a new id and the default headers.
     */
    public static QueueItem NewQueueItem() {
        return new QueueItem();
    }
    
    /**
     * 验证队列名称是否在允许列表中
     * @param name 队列名称
     * @return 如果名称有效返回 true，否则返回 false
     */
    static boolean isValidQueueName(String name) {
        // Matching is exact and case-sensitive, so null, empty and "pay" all fail.
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (String allowedQueue : ALLOWED_QUEUES) {
            if (allowedQueue.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static class QueueItem {

        private static final String TAG = "UniSDK_QueueItem";

        private static AtomicInteger s_index = new AtomicInteger(0);

        public Boolean bSync = true;

        public NetMethod method = NetMethod.GET;

        public String url = "";

        private String bodyStr = "";

        Map<String, String> bodyPairs = new TreeMap<String, String>();

        private Map<String, String> headers = new TreeMap<String, String>();

        public String keyRSA = "";

        public String strResp = "";

        public String transParam = "";

        public int connectionTimeout = 5000;

        public int soTimeout = 5000;

        public String id = "";

        /**
         * Resends left after the first send; handleResponse counts it down, and it is also passed
         * to CommonNet as its retry count.
         */
        public int leftRetry = 5;

        /**
         * Per-item callback; marshal leaves it out, so it does not survive a save and restore.
         */
        public HTTPCallback callback;

        /**
         * This field, host, responseCode, strResp and rawMsg are left out of marshal, so a
         * restored item carries their defaults.
         */
        public boolean isNeedHttpDns = false;

        public String host = "";

        public int responseCode = -1;

        /**
         * Null until executeHttpRequest fills it in with the sending queue's name.
         */
        public String queueName;

        /**
         * 原始提示内容
         * 用于存储请求返回的原始提示信息
         */
        public String rawMsg = "";

        private QueueItem() {
            // Example: the call that gets 10000 uses 10000 and resets the counter, so the next
            // item gets index 1. The id is the current millis, "_", then the index, so uniqueness
            // leans on the time prefix.
            int index = s_index.incrementAndGet();
            if(index >= 10000){
                s_index.set(0);
            }
            id = System.currentTimeMillis() + "_" + String.format(Locale.US,"%d", index);
            if (SdkMgr.getInst() != null) {
                // Both timeouts read the same property with a 5000 ms default; without SdkMgr the
                // field defaults stay and no X-TASK-ID header is added.
                connectionTimeout = SdkMgr.getInst().getPropInt("UNISDK_JF_TIMEOUT", 5000);
                soTimeout = SdkMgr.getInst().getPropInt("UNISDK_JF_TIMEOUT", 5000);
                // headers is still the fresh map here, so the header is always added; a caller can
                // replace it through setHeaders, whose putAll overwrites equal keys.
                if (!headers.containsKey("X-TASK-ID")) {
                    headers.put("X-TASK-ID", "transid=" + SdkMgr.getInst().getPropStr("TRANS_ID") +
                        ",uni_transaction_id=" + ClientLog.getInst().getUniTransactionId());
                }
            }
        }

        /**
         * Builds the JSON that the cache stores and restoreItem reads back; the TreeMap sorts the
         * keys, and headers and bodyPairs are written only when non-empty.
         */
        public String marshal() throws JSONException {
            Map<String, Object> jsonMap = new TreeMap<String, Object>();

            jsonMap.put("id", id);
            jsonMap.put("bSync", bSync);
            jsonMap.put("method", method.value);
            jsonMap.put("url", url);
            jsonMap.put("bodyStr", bodyStr);
            jsonMap.put("keyRSA", keyRSA);
            jsonMap.put("transParam", transParam);
            jsonMap.put("connectionTimeout", connectionTimeout);
            jsonMap.put("soTimeout", soTimeout);
            jsonMap.put("leftRetry", leftRetry);
            jsonMap.put("queueName", queueName);

            if (headers != null && !headers.isEmpty()) {
                jsonMap.put("headers", headers);
            }
            if (bodyPairs != null && !bodyPairs.isEmpty()) {
                jsonMap.put("bodyPairs", bodyPairs);
            }
            return Utils.mapToJson(jsonMap).toString();
        }

        /**
         * Reverses marshal field by field. When headers or bodyPairs are absent, this object's
         * current maps are kept, including the constructor's default headers. The Integer and
         * Boolean casts depend on the types Utils.jsonToMapSet returns.
         */
        public void unmarshal(String json) throws JSONException {
            Map<String, Object> jsonMap = Utils.jsonToMapSet(json);
            id = (String) jsonMap.get("id");
            bSync = (Boolean) jsonMap.get("bSync");
            method = NetMethod.fromString((String) jsonMap.get("method"));
            url = (String) jsonMap.get("url");
            bodyStr = (String) jsonMap.get("bodyStr");
            keyRSA = (String) jsonMap.get("keyRSA");
            transParam = (String) jsonMap.get("transParam");
            connectionTimeout = (Integer) jsonMap.get("connectionTimeout");
            soTimeout = (Integer) jsonMap.get("soTimeout");
            leftRetry = (Integer) jsonMap.get("leftRetry");
            queueName = (String) jsonMap.get("queueName");
            if (jsonMap.containsKey("headers")){
                headers = (TreeMap) jsonMap.get("headers");
            }
            if (jsonMap.containsKey("bodyPairs")){
                bodyPairs = (TreeMap) jsonMap.get("bodyPairs");
            }
        }

        /**
         * Merges into the existing headers; null is ignored, and an equal key, compared
         * case-sensitively, takes the caller's value.
         */
        public void setHeaders(Map<String, String> headers) {
            if (headers != null) {
                this.headers.putAll(headers);
            }
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        /**
         * bodyPairs are left as they are, but prepareRequestBody uses this string whenever it is
         * non-empty.
         */
        public void setBody(String bodyStr) {
            this.bodyStr = bodyStr;
            headers.put("Content-type", "application/json");
        }

        /**
         * Keeps the caller's map rather than a copy, so the caller's later changes show in the
         * sent body; bodyStr is left as it is.
         */
        public void setBody(Map<String, String> bodyPairs) {
            this.bodyPairs = bodyPairs;
            headers.put("Content-type", "application/x-www-form-urlencoded");
        }

        public String getBodyStr(){
            return bodyStr;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "QueueItem{id=%s, method=%s, url=%s, bSync=%s, leftRetry=%d}",
                    id, method, url, bSync, leftRetry);
        }
    }

    public void setCapacity(int maxActive) {
    }

    /**
     * Inner class, so run can call the outer queue's send; its type is how
     * collectPendingRequestIds tells item tasks apart from lambda tasks.
     */
    class QueueItemRunnable implements Runnable {
        public QueueItem mItem;

        public QueueItemRunnable(QueueItem item) {
            mItem = item;
        }

        @Override
        public void run() {
            send(mItem);
        }
    }

    public void onNetworkConnected(){

    }
    
	/**
		*处理重发或延迟重发缓存队列
		*/
	private void processResendQueue(boolean delayed, String tag, String url, Proxy<Void, QueueItem> proxy){
		// Without init there is no cache to read, so no resend happens.
		if(cache == null){
			Logger.w(TAG, "cache is null");
			return;
		}
		
		// Clearing right after reading means an item that fails again is re-listed by
		// handleResponse without being read twice in this pass.
		List<String> reqs = delayed ? cache.getDelayQueue(tag) : cache.getResendQueue();
		
		//先获取然后删除队列
		if(delayed){
			cache.clearDelayQueue(tag);
		}else{
			cache.clearResendQueue();
		}
		
		// Each restored item goes through addItem and runs as a fresh task with its saved
		// leftRetry; ids whose cache entry is gone are skipped.
		for(String itemId : reqs){
			QueueItem item = cache.restoreItem(itemId);
			if(item == null){
				continue;
			}
			
			//如果需要更新url
			if(!TextUtils.isEmpty(url)){
				item.url = url;
			}
			
			if(proxy != null){
				// The proxy may adjust the item, such as its headers or body, before it is queued.
				proxy.exec(item);
			}			
			
			addItem(item);
		}
	}

    /**
     * Same as checkResend but runs on the caller's thread under this queue's lock; restored items
     * are still sent on netTask through addItem.
     */
    public synchronized void checkResendByThread(Proxy<Void, QueueItem> proxy) {
        processResendQueue(false, null, null, proxy);
    }
}
