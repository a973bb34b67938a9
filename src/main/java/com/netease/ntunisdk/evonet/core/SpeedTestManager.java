/*
 * Runs connectivity checks on a domain's untested IPs by posting one task per IP to the shared
 * CommonNetTask executor, plus one waiter task that collects the results. performSpeedTest guards
 * each domain with an entry in mTestingDomains, so a second call for the same domain is dropped
 * until the waiter removes that entry. triggerSpeedTestForUntestedIps skips both that guard and
 * the completion callback. testIpConnectivity requests the URL built for the IP with the Host
 * header set to the domain, marks the IpInfo as passed or failed, and reports to the single
 * registered SpeedTestCallback. The manager is a lazily created singleton, so the flag map and the
 * callback are shared by every caller.
 */
package com.netease.ntunisdk.evonet.core;

import com.netease.ntunisdk.evonet.CommonNetTask;
import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.httpdns.HttpDNSProxy;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

/**
 * 测速管理器
 * 负责异步并发测速、状态记录和补偿机制触发
 */
public class SpeedTestManager {
    
    /**
     * Used as both the connect and the read timeout, so one IP's check can take about 10 s before
     * it fails.
     */
    private static final int SPEED_TEST_TIMEOUT = 5000;
    
    // 单例
    private static volatile SpeedTestManager sInstance;
    
    // 测速中的域名记录（防止重复测速）
    private final ConcurrentHashMap<String, Boolean> mTestingDomains;
    
    // 测速回调
    private SpeedTestCallback mSpeedTestCallback;

    private final CommonNetTask mCommonNetTask;
    
    private SpeedTestManager() {
        this.mTestingDomains = new ConcurrentHashMap<>();
        this.mCommonNetTask = CommonNetTask.getInstance();
    }
    
    /**
     * 获取单例实例
     */
    public static SpeedTestManager getInstance() {
        // The first check avoids locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (sInstance == null) {
            synchronized (SpeedTestManager.class) {
                if (sInstance == null) {
                    sInstance = new SpeedTestManager();
                }
            }
        }
        return sInstance;
    }
    
    /**
     * 执行域名的并发测速
     * 
     * @param domainInfo 域名信息对象
     */
    public void performSpeedTest(DomainInfo domainInfo) {
        Logger.d("[测速] 开始测速 ");
        // Returns before touching mTestingDomains, so an unsupported domain is never flagged.
        if (domainInfo == null || !domainInfo.supportSpeedTest()) {
            Logger.d("[测速] 域名不支持测速");
            return;
        }
        
        String domain = domainInfo.getDomain();
        
        // 检查该域名是否已在测速中（防止重复测速），并标记该域名开始测速
        if (mTestingDomains.putIfAbsent(domain, true) != null) {
            Logger.d("[测速] 域名正在测速中: " + domain);
            return;
        }
        
        // 获取需要测速的所有 IP
        List<IpInfo> untestedIps = domainInfo.getUntestedIps();
        // The flag must be removed here because no waiter task will run to clear it; otherwise the
        // domain would stay blocked.
        if (untestedIps.isEmpty()) {
            Logger.d("[测速] 没有未测试的 IP: " + domain);
            mTestingDomains.remove(domain);
            return;
        }
        
        Logger.i(String.format(Locale.ROOT, 
            "[测速] 开始测速 (域名: %s, IP数量: %d)", 
            domain, untestedIps.size()));
        
        // 计数器：记录测速完成数、成功数和失败数
        final CountDownLatch latch = new CountDownLatch(untestedIps.size());
        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger failureCount = new AtomicInteger(0);
        
        // 为每个 IP 提交异步测速任务
        for (IpInfo ipInfo : untestedIps) {
            mCommonNetTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean success = testIpConnectivity(domainInfo, ipInfo);
                        if (success) {
                            successCount.incrementAndGet();
                        } else {
                            failureCount.incrementAndGet();
                        }
                    } finally {
                        // Counting down in finally releases the latch even if a check throws;
                        // without it the waiter would always run into its timeout.
                        latch.countDown();
                    }
                }
            });
        }
        
        // 启动独立异步任务等待所有测速完成
        mCommonNetTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 等待所有测速完成（最多等待 10 秒）
                    boolean completed = latch.await(10000, TimeUnit.MILLISECONDS);
                    
                    Logger.i(String.format(Locale.ROOT,
                        "[测速] 完成 (域名: %s, 成功: %d, 失败: %d, 完成: %s)",
                        domain,
                        successCount.get(),
                        failureCount.get(),
                        completed));
                    
                    // 触发回调
                    if (mSpeedTestCallback != null) {
                        // Fires even when completed is false, with whatever counts exist at that
                        // moment.
                        mSpeedTestCallback.onSpeedTestComplete(domain, successCount.get(), failureCount.get());
                    }
                    
                } catch (InterruptedException e) {
                    // On interrupt no completion callback fires, but the finally block still
                    // clears the flag.
                    Logger.w("[测速] 等待测速完成被中断: " + domain);
                } finally {
                    // 清除标记
                    mTestingDomains.remove(domain);
                }
            }
        });
    }
    
    /**
     * 测试单个 IP 的连通性
     * 
     * @param domainInfo 域名信息
     * @param ipInfo IP 信息
     * @return 测速是否成功
     */
    private boolean testIpConnectivity(DomainInfo domainInfo,IpInfo ipInfo) {
        // Runs on an executor thread and returns true only for a 2xx or 3xx status. The result is
        // also written to ipInfo, which is what decides whether later getUntestedIps calls include
        // it.
        String ipAddress = ipInfo.getIpAddress();
        
        // 构建测速 URL
        String testUrl = domainInfo.buildSpeedTestUrl(ipAddress);
        
        // 记录开始时间
        long startTime = System.currentTimeMillis();
        HttpURLConnection connection = null;
        
        try {
            // 使用 HttpURLConnection 进行简单的连通性检查
             connection = (HttpURLConnection) new URL(testUrl).openConnection();
            connection.setConnectTimeout(SPEED_TEST_TIMEOUT);
            connection.setReadTimeout(SPEED_TEST_TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            // The Host header carries the domain name, so the server is addressed as that site
            // whatever host testUrl names.
            connection.setRequestProperty("host", domainInfo.getDomain());

            // 应用 IP 绑定
            HttpDNSProxy.getInstance()
                    .wrapperHttpsConnection(domainInfo.getDomain(), ipAddress, (HttpsURLConnection) connection);


             Logger.i(String.format("[开始测速] testUrl: %s", testUrl));

            // getResponseCode sends the request and blocks. Latency is measured from before
            // openConnection, so it includes connection setup.
            int responseCode = connection.getResponseCode();
            long latency = System.currentTimeMillis() - startTime;

            // 如果返回码是 2xx 或 3xx，认为测速成功
            if (responseCode >= 200 && responseCode < 400) {
                // 标记该 IP 测速成功
                ipInfo.markSpeedTestSuccess(latency);

                Logger.i(String.format(Locale.ROOT,
                    "[测速成功] IP: %s, 延迟: %dms, 状态码: %d",
                    ipInfo.getIpAddress(), latency, responseCode));

                // 触发单个 IP 测速成功回调
                SpeedTestCallback callback = mSpeedTestCallback;
                if (callback != null) {
                    callback.onSpeedTestSuccess(domainInfo.getDomain(), ipInfo.getIpAddress(), latency);
                }

                return true;
            } else {
                // 标记该 IP 测速失败
                ipInfo.markSpeedTestFailure();

                Logger.w(String.format(Locale.ROOT,
                    "[测速失败] IP: %s, 状态码: %d, 延迟: %dms",
                    ipInfo.getIpAddress(), responseCode, latency));

                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Here latency is the time until the error; for example, a connect timeout gives
            // roughly 5000 ms.
            long latency = System.currentTimeMillis() - startTime;

            // 标记该 IP 测速失败
            ipInfo.markSpeedTestFailure();

            // getMessage can be null, and it is passed on as is to the log and the callback.
            String errorMsg = e.getMessage();
            Logger.w(String.format(Locale.ROOT,
                "[测速失败] IP: %s, 错误: %s, 耗时: %dms",
                ipInfo.getIpAddress(), errorMsg, latency));

            // 触发单个 IP 测速失败回调
            SpeedTestCallback callback = mSpeedTestCallback;
            if (callback != null) {
                callback.onSpeedTestFailure(domainInfo.getDomain(), ipInfo.getIpAddress(), errorMsg);
            }

            return false;
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on success, failure and
                // exception alike.
                connection.disconnect();
            }
        }
    }


    
    /**
     * 异步对未测试的 IP 触发测速
     * 用于补偿机制的补充测速
     * 
     * @param domainInfo 域名信息对象
     */
    public void triggerSpeedTestForUntestedIps(DomainInfo domainInfo) {
        // Sets no flag, keeps no counts and fires no completion callback. Results come only
        // through IpInfo marks and per-IP callbacks, so this can overlap a performSpeedTest run
        // for the same domain.
        if (domainInfo == null) {
            return;
        }
        
        List<IpInfo> untestedIps = domainInfo.getUntestedIps();
        if (untestedIps.isEmpty()) {
            Logger.d("[测速] 没有未测试的 IP: " + domainInfo.getDomain());
            return;
        }
        
        Logger.i(String.format(Locale.ROOT,
            "[测速] 触发补偿测速 (域名: %s, IP数量: %d)",
            domainInfo.getDomain(), untestedIps.size()));
        
        // 为每个未测试的 IP 提交异步测速任务
        for (IpInfo ipInfo : untestedIps) {
            mCommonNetTask.execute(new Runnable() {
                @Override
                public void run() {
                    testIpConnectivity(domainInfo,ipInfo);
                }
            });
        }
    }
    
    /**
     * 设置测速回调
     */
    public void setSpeedTestCallback(SpeedTestCallback callback) {
        this.mSpeedTestCallback = callback;
    }
    
    /**
     * 清除域名的测速标记
     */
    public void clearTestingFlag(String domain) {
        // Unblocks a domain early; a waiter still running will remove the key again, which does
        // nothing.
        mTestingDomains.remove(domain);
        Logger.d("[测速] 清除测速标记: " + domain);
    }
    
    /**
     * 清除所有测速标记
     */
    public void clearAllTestingFlags() {
        mTestingDomains.clear();
        Logger.d("[测速] 清除所有测速标记");
    }
    
    /**
     * 获取正在测速中的域名数量
     */
    public int getTestingDomainCount() {
        return mTestingDomains.size();
    }
    
    /**
     * 检查域名是否在测速中
     */
    public boolean isTestingDomain(String domain) {
        return mTestingDomains.containsKey(domain);
    }
    
    /**
     * 关闭测速线程池
     */
    public void shutdown() {
        Logger.i("[测速] 关闭测速线程池");
        if (mCommonNetTask != null) {
            mCommonNetTask.shutdown();
        }
        // With the map emptied, the next performSpeedTest call for any domain passes the duplicate
        // check.
        mTestingDomains.clear();
    }
    
    /**
     * 获取线程池状态描述
     */
    public String getThreadPoolStatus() {
        if (mCommonNetTask != null) {
            // Reports only the number of flagged domains; no executor figures are included.
            return String.format(Locale.ROOT,
                "测速线程池 - 正在测速域名数: %d",
                mTestingDomains.size());
        }
        return "测速线程池未初始化";
    }
    
    /**
     * 测速回调接口
     */
    public interface SpeedTestCallback {
        /**
         * 域名的所有 IP 测速完成
         * 
         * @param domain 域名
         * @param successCount 成功数量
         * @param failureCount 失败数量
         */
        void onSpeedTestComplete(String domain, int successCount, int failureCount);

        /**
         * 单个 IP 测速成功
         *
         * @param domain 域名
         * @param ip IP 地址
         * @param latencyMs 延迟时间（毫秒）
         */
        void onSpeedTestSuccess(String domain, String ip, long latencyMs);

        /**
         * 单个 IP 测速失败
         *
         * @param domain 域名
         * @param ip IP 地址
         * @param error 错误信息
         */
        void onSpeedTestFailure(String domain, String ip, String error);
    }
}
