package com.netease.ntunisdk.evonet.core;

import android.text.TextUtils;

import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.base.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 域名信息类
 * 
 * 表示一个域名的完整状态信息，包括 IP 地址、Fallback 域名和当前状态。
 * 
 */
public class DomainInfo {
    
    // ==================== 状态常量 ====================
    
    /**
     * 本地DNS
     */
    public static final int LOCAL_DNS = 1;
    
    /**
     * IP 直连模式
     * 直接使用 HTTPDNS 解析的 IP 地址访问
     */
    public static final int IP_DIRECT = 2;
    
    /**
     * 后备域名模式
     * 使用 Fallback 域名访问
     */
    public static final int FALLBACK_DOMAIN = 3;
    
    /**
     * 故障转移状态
     */
    private FailoverState failoverState;
    
    /**
     * 域名
     */
    private final String domain;
    
    /**
     * IP 地址列表
     */
    private final CopyOnWriteArrayList<IpInfo> ipAddresses;

    /**
     * 加速域名，采用CNAME的方式来指向加速域名
     */
    private final CopyOnWriteArrayList<String> fallbackAccDomainAddresses;
    
    /**
     * Fallback 域名列表
     */
    private final CopyOnWriteArrayList<String> fallbackDomains;
    
    /**
     * 当前状态（1/2/3）
     */
    private volatile int status;
    
    /**
     * 当前使用的 IP（如果 status == IP_DIRECT）
     */
    private volatile IpInfo currentIpInfo;
    
    /**
     * 当前使用的 Fallback 域名（如果 status == FALLBACK_DOMAIN）
     */
    private String currentFallbackDomain;
    
    /**
     * 当前正在尝试的 Fallback 域名索引
     */
    private int currentFallbackIndex = -1;
    
    /**
     * 创建时间
     */
    private final long createTime;
    
    /**
     * 最后访问时间
     */
    private volatile long lastAccessTime;
    
    /**
     * 测速 URL 路径
     * 例如: "/ping", "/ping?domain=xxx"
     */
    private String testUrl;
    
    /**
     * 测速预期响应
     * 例如: "ok"
     */
    private String testResponse;
    
    /**
     * 构造函数
     * 
     * @param domain 域名
     */
    public DomainInfo(String domain) {
        this.domain = domain;
        this.ipAddresses = new CopyOnWriteArrayList<>();
        this.fallbackAccDomainAddresses = new CopyOnWriteArrayList<>();
        this.fallbackDomains = new CopyOnWriteArrayList<>();
        // Every domain starts on system DNS; the other modes are entered only through the switch
        // methods or setStatus.
        this.status = LOCAL_DNS;  // 初始状态使用本地 DNS
        this.currentIpInfo = null;
        this.currentFallbackDomain = null;
        this.createTime = System.currentTimeMillis();
        this.lastAccessTime = System.currentTimeMillis();
        this.testUrl = null;  // 测速 URL 初始为空
        this.testResponse = null;  // 预期响应初始为空
    }
    
    /**
     * 检查是否支持测速
     * 
     * @return true-支持测速（同时配置了 testUrl 和 testResponse），false-不支持
     */
    public boolean supportSpeedTest() {
        // Both values must be non-empty; setting only one leaves speed testing off.
        return !TextUtils.isEmpty(testUrl) && !TextUtils.isEmpty(testResponse);
    }
    
    /**
     * 获取测速 URL 路径
     * 
     * @return 测速 URL 路径，未配置时返回 null
     */
    public String getTestUrl() {
        return testUrl;
    }
    
    /**
     * 设置测速 URL 路径
     * 
     * @param testUrl 测速 URL 路径（如 "/ping"）
     */
    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
        Logger.d(String.format("[%s] 设置测速 URL: %s", domain, testUrl));
    }
    
    /**
     * 获取测速预期响应
     * 
     * @return 预期响应内容，未配置时返回 null
     */
    public String getTestResponse() {
        return testResponse;
    }
    
    /**
     * 设置测速预期响应
     * 
     * @param testResponse 预期响应内容（如 "ok"）
     */
    public void setTestResponse(String testResponse) {
        this.testResponse = testResponse;
        Logger.d(String.format("[%s] 设置测速预期响应: %s", domain, testResponse));
    }
    
    /**
     * 构建完整的测速 URL
     * 
     * 将 IP 地址和测速路径结合，生成完整的测速请求 URL。
     * 格式: https://{ip}{testUrl}
     * 
     * @param ipAddress IP 地址
     * @return 完整的测速 URL，如果不支持测速或 IP 为空返回 null
     * 
     * 使用示例：
     * <pre>
     * DomainInfo info = new DomainInfo("example.com");
     * info.setTestUrl("/ping");
     * String testUrl = info.buildSpeedTestUrl("203.0.113.1");
     * // 结果: "https://203.0.113.1/ping"
     * </pre>
     */
    public String buildSpeedTestUrl(String ipAddress) {
        // 检查是否支持测速
        if (!supportSpeedTest() || TextUtils.isEmpty(ipAddress)) {
            return null;
        }
        
        return "https://" + ipAddress + testUrl;
    }
    
    /**
     * 验证测速响应是否符合预期
     * 
     * 比较实际响应内容和预期响应是否一致。
     * 
     * @param actualResponse 实际收到的响应内容
     * @return true-响应符合预期，false-不符合或不支持测速
     * 
     * 使用示例：
     * <pre>
     * DomainInfo info = new DomainInfo("example.com");
     * info.setTestResponse("ok");
     * boolean valid = info.validateSpeedTestResponse("ok");
     * // 结果: true
     * </pre>
     */
    public boolean validateSpeedTestResponse(String actualResponse) {
        // 检查是否支持测速
        if (!supportSpeedTest()) {
            // Without both settings no response is accepted. Otherwise the match is exact and
            // case-sensitive with no trimming, so "ok\n" fails against "ok" and a null response
            // gives false.
            return false;
        }
        
        // 比较响应内容
        return testResponse.equals(actualResponse);
    }
    
    /**
     * 切换到 IP 直连模式
     * 
     * 存在可用 IP 且能选出最优 IP 时切换到 IP 直连模式。
     * 
     * @return true-成功切换到 IP 直连模式，false-切换失败
     */
    public synchronized boolean switchToIpDirect() {
        // 选择最优 IP（根据 HTTPDNS 解析结果）
        if (hasValidIp()) {
            // Unlike switchToFirstIpDirect, this can leave any status, including FALLBACK_DOMAIN.
            // Status changes only once an IP is actually chosen.
            String bestIp = selectBestIp();
            if (bestIp != null) {
                status = IP_DIRECT;
                logStatusChange(getStatusName(LOCAL_DNS), getStatusName(IP_DIRECT),
                             "使用 HTTPDNS 解析的 IP: " + bestIp);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 首次切换到 IP 直连模式
     * 
     * 当前状态不高于 IP 直连时，将状态设为 IP 直连并选择最优 IP
     * 
     * @return true-成功切换并选出 IP，false-当前状态更高或无可用 IP
     */
    public synchronized boolean switchToFirstIpDirect() {
        // 仅从 IP 直连状态或更低状态切换
        if (status <= IP_DIRECT) {
            // Status becomes IP_DIRECT before any IP is checked, so it stays IP_DIRECT even when
            // this returns false. From FALLBACK_DOMAIN nothing changes, since 3 > 2.
            status = IP_DIRECT;
            // 选择最优 IP
            if (hasValidIp()) {
                String bestIp = selectBestIp();
                if (bestIp != null) {
                    logStatusChange(getStatusName(LOCAL_DNS), getStatusName(IP_DIRECT),
                                    "使用 HTTPDNS 解析的 IP: " + bestIp);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 切换到后备域名模式
     * 
     * 将状态设为后备域名模式，若尚未选择后备域名则选中第一个。
     * 
     * @return true-成功切换到后备域名模式，false-没有更多后备域名
     */
    public synchronized boolean switchToFallbackDomain() {
        // The constants are ordered 1 < 2 < 3 and setStatus rejects anything else, so this test
        // always holds. Status becomes FALLBACK_DOMAIN even when the method then returns false.
        if (status <= FALLBACK_DOMAIN) {
            status = FALLBACK_DOMAIN;
            // 准备使用第一个后备域名
            if (hasMoreFallbackDomains()) {
                // Only the first entry into this mode advances the index, and later calls keep the
                // current fallback. When the current fallback is already the last one,
                // hasMoreFallbackDomains() is false, so this returns false although one is still
                // selected.
                if (currentFallbackIndex == -1) {
                    nextFallbackDomain();
                }
                logStatusChange(getStatusName(), getStatusName(FALLBACK_DOMAIN),
                             "准备尝试备用域名");
                return true;
            }
        }
        return false;
    }
    
    /**
     * 切换到最优 IP 直连（基于测速结果）
     * 
     * 仅在后备域名模式下切换到 IP 直连
     * 
     * @return true-成功切换到最优 IP，false-无可用 IP
     */
    public synchronized boolean switchToBestIpDirect() {
        // 仅在后备域名模式下切换到 IP 直连模式
        if (status == FALLBACK_DOMAIN && hasValidIp()) {
            status = IP_DIRECT;
            // 选择经过测速的最优 IP
            logStatusChange(getStatusName(FALLBACK_DOMAIN), "BEST_IP_DIRECT", "使用测速最佳 IP: " + selectBestIp());
            return true;
        }
        return false;
    }
    
    /**
     * 切换到本地 DNS
     * 
     * 完全降级到系统 DNS，并重置所有 IP 和后备域名状态
     */
    public synchronized void switchToLocalDns() {
        int previousStatus = status;
        status = LOCAL_DNS;
        currentIpInfo = null;
        currentFallbackDomain = null;
        currentFallbackIndex = -1;
        // Forces needLookupDomains() back to true, so the next switch retries the local resolver.
        // The IP list itself is kept; only each entry's state is reset.
        this.hasResolverIp = false;
        for (IpInfo ip : ipAddresses) {
            ip.reset();
        }
        logStatusChange(getStatusName(previousStatus), getStatusName(LOCAL_DNS), "降级到系统 DNS");
    }
    
    /**
     * 切换到下一个后备域名
     * 
     * 在 FALLBACK_DOMAIN 状态下，尝试下一个备用域名
     * 
     * @return 下一个后备域名，如果没有则返回 null
     */
    public synchronized String nextFallbackDomain() {
        if (fallbackDomains == null || fallbackDomains.isEmpty()) {
            currentFallbackDomain = null;
            currentFallbackIndex = -1;
            return null;
        }
        
        // The index starts at -1, so the first call yields entry 0. With two fallbacks, successive
        // calls return the first, the second, then null. Past the end the index keeps growing and
        // hasValidFallback() stays false until a reset.
        currentFallbackIndex++;
        if (currentFallbackIndex >= fallbackDomains.size()) {
            currentFallbackDomain = null;
            Logger.d(String.format("[%s] 所有 Fallback 域名已遍历完成", domain));
            return null;
        }
        
        currentFallbackDomain = fallbackDomains.get(currentFallbackIndex);
        Logger.d(String.format("[%s] 切换到 Fallback #%d: %s", domain, currentFallbackIndex, currentFallbackDomain));
        
        return currentFallbackDomain;
    }
    
    /**
     * 重置后备域名索引
     */
    public synchronized void resetFallbackIndex() {
        currentFallbackIndex = -1;
        currentFallbackDomain = null;
        Logger.d(String.format("[%s] 重置 Fallback 索引", domain));
    }
    
    /**
     * 检查是否还有更多后备域名
     * 
     * @return true-还有备用域名，false-已全部尝试
     */
    public synchronized boolean hasMoreFallbackDomains() {
        if (fallbackDomains == null || fallbackDomains.isEmpty()) {
            return false;
        }
        // With two fallbacks, index -1 or 0 gives true and index 1 gives false.
        return currentFallbackIndex < fallbackDomains.size() - 1;
    }
    
    /**
     * 检查 Fallback 域名是否有效
     * 
     * @return true-当前有有效的 Fallback 域名，false-无效
     */
    public synchronized boolean hasValidFallback() {
        return currentFallbackIndex >= 0 
            && currentFallbackIndex < fallbackDomains.size() 
            && currentFallbackDomain != null;
    }
    
    /**
     * 初始化故障转移状态对象
     */
    public void initFailoverState() {
        // Always replaces the object, dropping any sub-stage already reached.
        this.failoverState = new FailoverState();
    }
    
    /**
     * 获取故障转移状态对象
     * 
     * 如果尚未初始化，会自动创建新的状态对象
     * 
     * @return FailoverState 故障转移状态对象
     */
    public FailoverState getFailoverState() {
        // Created on first use, so callers never get null here.
        if (failoverState == null) {
            failoverState = new FailoverState();
        }
        return failoverState;
    }
    
    /**
     * 检查当前是否使用 IP 模式
     * 
     * @return true-IP 模式，false-非 IP 模式
     */
    public synchronized boolean isIpMode() {
        return status == IP_DIRECT;
    }
    
    /**
     * 检查当前是否使用后备域名模式
     * 
     * @return true-后备域名模式，false-非后备域名模式
     */
    public synchronized boolean isFallbackDomain() {
        return status == FALLBACK_DOMAIN;
    }
    
    /**
     * 检查当前是否使用本地 DNS
     * 
     * @return true-本地 DNS 模式，false-非本地 DNS 模式
     */
    public synchronized boolean isLocalDns() {
        return status == LOCAL_DNS;
    }
    
    /**
     * 检查是否有可用的 IP 地址
     * 
     * @return true-有可用 IP，false-无可用 IP
     */
    public synchronized boolean hasValidIp() {
        // 不支持 HTTPDNS 时直接返回 false
        if (!Utils.isSupportHttpDns()) {
            return false;
        }
        
        if (ipAddresses.isEmpty()) {
            return false;
        }
        
        // 检查是否有优先级 ≥ 0 的 IP
        for (IpInfo ip : ipAddresses) {
            // Same priority filter as getAvailableIps(), but this also requires HTTPDNS support,
            // so the two can disagree.
            if (ip.getPriority() >= 0) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * hasResolverIp:
     * true:已经尝试本地服务解析IP成功，之后再切换时，无需要重试本地服务获取IP,直接从后备拿IP.
     * false:还没尝试过获取解析的IP,需要先尝试一次本地服务获取IP
     */
    private boolean hasResolverIp = false;

    public synchronized boolean needLookupDomains() {
        // Stays true until setHasResolverIp(true) is called; switchToLocalDns() sets it back.
        return !hasResolverIp;
    }
    /**
     * 获取域名
     * 
     * @return 域名
     */
    public String getDomain() {
        return domain;
    }
    
    /**
     * 获取 IP 地址列表
     * 
     * @return IP 地址列表（副本）
     */
    public List<IpInfo> getIpAddresses() {
        return new ArrayList<>(ipAddresses);
    }
    
    /**
     * 获取 Fallback 域名列表
     * 
     * @return Fallback 域名列表（副本）
     */
    public List<String> getFallbackDomains() {
        return new ArrayList<>(fallbackDomains);
    }
    
    /**
     * 获取当前状态
     * 
     * @return 状态（1/2/3）
     */
    public int getStatus() {
        return status;
    }
    
    /**
     * 获取当前正在使用的 Fallback 域名
     * 
     * @return Fallback 域名，如果未在使用则返回 null
     */
    public String getCurrentFallbackDomain() {
        return currentFallbackDomain;
    }
    

    /**
     * 获取当前使用的最优IP地址
     * 
     * @return 最优IP地址，如果未使用则返回 null
     */
    public String getCurrentActiveIp() {
        return currentIpInfo != null ? currentIpInfo.getIpAddress() : null;
    }
    
    /**
     * 设置当前使用的 IP
     * 
     * @param ip IP 信息
     */
    public void setCurrentActiveIp(IpInfo ip) {
        this.currentIpInfo = ip;
        this.lastAccessTime = System.currentTimeMillis();
    }
    
    /**
     * 获取创建时间
     * 
     * @return 创建时间（System.currentTimeMillis）
     */
    public long getCreateTime() {
        return createTime;
    }
    
    /**
     * 获取最后访问时间
     * 
     * @return 最后访问时间（System.currentTimeMillis）
     */
    public long getLastAccessTime() {
        return lastAccessTime;
    }
    
    /**
     * 设置是否有本地DNS的IP
     * 
     * @param hasIp 是否有本地DNS的IP
     */
    public synchronized void setHasResolverIp(boolean hasIp) {
        this.hasResolverIp = hasIp;
    }
    
    /**
     * 获取IP 的来源
     * 
     * @return IP 来源
     */
    public String getIpFrom() {
        // "local_dns" is reported whenever no IP is current, including after switchToLocalDns() or
        // a selection that found nothing.
        return this.currentIpInfo != null ? this.currentIpInfo.getIpFrom() : "local_dns";
    }
    
    /**
     * 设置状态
     * 
     * @param status 状态（1/2/3）
     */
    public void setStatus(int status) {
        // Only 1, 2 and 3 are accepted. Anything else throws and leaves status and lastAccessTime
        // unchanged.
        if (!isValid(status)) {

            throw new IllegalArgumentException("无效的域名状态: " + status);
        }
        this.status = status;
        this.lastAccessTime = System.currentTimeMillis();
    }
    
    /**
     * 添加 IP 地址
     * 
     * @param ip IP 地址
     * @param fromServer IP 来源
     */
    public void addIpAddress(String ip, String fromServer) {
        IpInfo ipInfo = new IpInfo(ip, fromServer);
        // Duplicates are judged by IpInfo.equals, so the entry already in the list keeps its test
        // state.
        if (!ipAddresses.contains(ipInfo)) {
            ipAddresses.add(ipInfo);
        }
    }
    
    public IpInfo getIpInfo(String ip) {
        for (IpInfo ipInfo : ipAddresses) {
            if (ipInfo.getIpAddress().equals(ip)) {
                return ipInfo;
            }
        }
        return null;
    }
    
    /**
     * 删除指定 IP
     * 
     * @param ip IP 地址
     */
    public void removeIpAddress(String ip) {
        if (!TextUtils.isEmpty(ip)) {
            Iterator<IpInfo> iterator = ipAddresses.iterator();
            while (iterator.hasNext()) {
                if (ip.equals(iterator.next().getIpAddress())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 选择最优 IP
     * 
     * 按最高优先级选择：
     * 1. 优先级 2 - 选择第一个遇到的优先级 2 的 IP
     * 2. 优先级 1 - 可用 IP（已测速），选择延迟最低的 IP
     * 3. 优先级 0 - 未测速 IP，选择第一个 IP
     * 4. 其他优先级 - 不选择
     * 
     * @return 最优 IP 地址，如果没有可用 IP 返回 null
     */
    public String selectBestIp() {
        if (ipAddresses.isEmpty()) {
            return null;
        }
        // 1. 找到最高优先级
        int maxPriority = Integer.MIN_VALUE;
        for (IpInfo ip : ipAddresses) {
            if (ip.getPriority() > maxPriority) {
                maxPriority = ip.getPriority();
            }
        }

        // Only priorities 0, 1 and 2 are handled. A highest priority below 0 or above 2 clears
        // currentIpInfo and yields null, even though hasValidIp() may be true.
        switch (maxPriority) {
            case 0:{
                // 优先级 0 - 未测速 IP
                // 收集所有优先级 0 的 IP
                List<IpInfo> untestedIps = new ArrayList<>();
                for (IpInfo ip : ipAddresses) {
                    if (ip.getPriority() == 0) {
                        untestedIps.add(ip);
                    }
                }
                if (!untestedIps.isEmpty()) {
                    // Insertion order decides, so the first priority-0 IP added is picked.
                    currentIpInfo = untestedIps.get(0);
                    return currentIpInfo.getIpAddress();
                }

                break;
            }
            case 2:{
                // 优先级 2
                // 选择第一个遇到的优先级 2 的 IP
                for (IpInfo ip : ipAddresses) {
                    if (ip.getPriority() == 2) {
                        currentIpInfo = ip;
                        return currentIpInfo.getIpAddress();
                    }
                }

                break;
            }
            case 1:{
                // 优先级 1 - 可用 IP（已测速）
                // 选择延迟最低的 IP
                IpInfo bestIp = null;
                long minDelay = Long.MAX_VALUE;
                for (IpInfo ip : ipAddresses) {
                    // Strict less-than keeps the earliest IP on ties, so delays 80, 50, 50 pick
                    // the second entry.
                    if (ip.getPriority() == 1 && ip.getDelay() < minDelay) {
                        minDelay = ip.getDelay();
                        bestIp = ip;
                    }
                }
                currentIpInfo = bestIp;
                if (currentIpInfo != null) {
                    return currentIpInfo.getIpAddress();
                }

                break;
            }
            default:
                // 其他优先级 - 不选择
                currentIpInfo = null;
                return null;
            }

        return null;
    }
    
    /**
     * 获取未测速的 IP 列表
     * 
     * @return 未测速的 IP 列表
     */
    public List<IpInfo> getUntestedIps() {
        List<IpInfo> untestedIps = new ArrayList<>();
        for (IpInfo ip : ipAddresses) {
            // Filters on IpInfo status and the tested flag, not on priority, so the result can
            // differ from getAvailableIps().
            if (ip.getStatus() == 1 && !ip.hasBeenTested()) {
                untestedIps.add(ip);
            }
        }
        return untestedIps;
    }
    
    /**
     * 获取可用的 IP 列表（优先级 ≥ 0）
     * 
     * @return 可用的 IP 列表
     */
    public List<IpInfo> getAvailableIps() {
        List<IpInfo> availableIps = new ArrayList<>();
        for (IpInfo ip : ipAddresses) {
            if (ip.getPriority() >= 0) {
                availableIps.add(ip);
            }
        }
        return availableIps;
    }

    /**
     * 重置所有 IP 状态
     */
    public void resetAllIps() {
        for (IpInfo ip : ipAddresses) {
            ip.reset();
        }
        // Status and hasResolverIp are left untouched, unlike in switchToLocalDns().
        currentIpInfo = null;
    }
    
    /**
     * 添加加速域名地址
     * 
     * @param accDomain 加速域名
     */
    public void addFallbackAccDomain(String accDomain) {
        if (!fallbackAccDomainAddresses.contains(accDomain)) {
            fallbackAccDomainAddresses.add(accDomain);
        }
    }
    
    /**
     * 添加 Fallback 域名
     * 
     * @param fallbackDomain Fallback 域名
     */
    public void addFallbackDomain(String fallbackDomain) {
        if (!fallbackDomains.contains(fallbackDomain)) {
            fallbackDomains.add(fallbackDomain);
        }
    }
    
    /**
     * 批量添加 Fallback 域名
     * 
     * @param domains Fallback 域名列表
     */
    public void addFallbackDomains(List<String> domains) {
        for (String domain : domains) {
            addFallbackDomain(domain);
        }
    }
    
    /**
     * 移除 Fallback 域名
     * 
     * @param fallbackDomain Fallback 域名
     */
    public void removeFallbackDomain(String fallbackDomain) {
        // Later entries shift down by one, while currentFallbackIndex and currentFallbackDomain
        // stay as they were.
        fallbackDomains.remove(fallbackDomain);
    }
    
    /**
     * 清空 Fallback 域名列表
     */
    public synchronized void clearFallbackDomains() {
        fallbackDomains.clear();
        currentFallbackDomain = null;
        // Returning the index to -1 lets the next nextFallbackDomain() start from entry 0 once
        // domains are added again.
        currentFallbackIndex = -1;
    }

    /**
     * 清空 fallback加速器加速域名列表
     */
    public void clearAccFallbackDomains() {
        fallbackAccDomainAddresses.clear();
    }
    
    /**
     * 获取第一个后备域名（如果有）
     * 
     * @return 第一个 Fallback 域名，如果没有则返回 null
     */
    public String getFirstFallbackDomain() {
        if (fallbackDomains.isEmpty()) {
            return null;
        }
        return fallbackDomains.get(0);
    }
    
    /**
     * 获取状态名称
     * 
     * @return 状态名称
     */
    String getStatusName() {
        return getStatusName(status);
    }
    
    /**
     * 获取状态名称
     * 
     * @param statusCode 状态码
     * @return 状态名称
     */
    String getStatusName(int statusCode) {
        switch (statusCode) {
            case LOCAL_DNS:
                return "LOCAL_DNS";
            case IP_DIRECT:
                return "IP_DIRECT";
            case FALLBACK_DOMAIN:
                return "FALLBACK_DOMAIN";
            default:
                // Out-of-range codes still get a readable name for logging.
                return "UNKNOWN(" + statusCode + ")";
        }
    }
    
    /**
     * 获取加速域名列表
     * 
     * @return 加速域名
     */
    public CopyOnWriteArrayList<String> getFallbackAccDomainAddresses() {
        // Returns the live list, not a copy as getIpAddresses() does, so changes made by callers
        // show up here.
        return fallbackAccDomainAddresses;
    }
    
    /**
     * 记录状态切换日志
     * 
     * @param fromState 旧状态
     * @param toState 新状态
     * @param reason 切换原因
     */
    private void logStatusChange(String fromState, String toState, String reason) {
        Logger.i(String.format("[%s] 状态切换: %s → %s (%s)",
            domain, fromState, toState, reason));
        // Every logged status change counts as an access.
        this.lastAccessTime = System.currentTimeMillis();
    }
    
    /**
     * 转换为字符串（仅用于日志和调试）
     * 
     * @return 字符串表示
     */
    @Override
    public String toString() {
        return String.format("DomainInfo{domain='%s', status=%s, activeIp='%s', ips=%d, fallbacks=%d, speedTest=%s}",
            domain, getStatusName(),
            currentIpInfo != null ? currentIpInfo.getIpAddress() : "null",
            ipAddresses.size(), fallbackDomains.size(),
            supportSpeedTest() ? "enabled" : "disabled");
    }
    
    /**
     * 检查状态是否有效
     * 
     * @param status 状态值
     * @return true-有效，false-无效
     */
    public static boolean isValid(int status) {
        return status == LOCAL_DNS || status == IP_DIRECT || status == FALLBACK_DOMAIN;
    }
    
    // ==================== 故障转移状态管理 ====================
    
    /**
     * 故障转移状态类
     * 
     * 用于管理故障转移流程中的子阶段状态。
     * 
     * 子阶段定义：
     * - SUB_STAGE_FALLBACK: 处理后备域名和加速域名
     * - SUB_STAGE_FALLBACK_IP: 处理 IP 直连模式
     * 
     */
    public static class FailoverState {
        /**
         * 子阶段：处理后备域名和加速域名
         */
        public static final int SUB_STAGE_FALLBACK = 1;
        
        /**
         * 子阶段：处理 IP 直连模式
         */
        public static final int SUB_STAGE_FALLBACK_IP = 2;

        /**
         * 当前子阶段
         */
        private int currentSubStage;

        /**
         * 构造函数
         */
        public FailoverState() {
            // A new state always begins in the fallback sub-stage, and reset() returns here.
            currentSubStage = SUB_STAGE_FALLBACK;
        }

        /**
         * 获取当前子阶段
         * 
         * @return 当前子阶段：1-SUB_STAGE_FALLBACK，2-SUB_STAGE_FALLBACK_IP
         */
        public int getCurrentSubStage() {
            return currentSubStage;
        }
        
        /**
         * 设置当前子阶段
         * 
         * @param subStage 子阶段值
         */
        public void setCurrentSubStage(int subStage) {
            // Any int is stored, with no check against the two sub-stage constants.
            this.currentSubStage = subStage;
        }
        
        /**
         * 重置故障转移状态
         * 
         * 重置子阶段状态到初始值，
         * 重新开始故障转移流程
         */
        public void reset() {
            this.currentSubStage = SUB_STAGE_FALLBACK;
        }
    }
}
