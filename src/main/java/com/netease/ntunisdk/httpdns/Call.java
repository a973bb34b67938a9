/*
 * Resolves one task's domain by running an optional system DNS lookup alongside an HTTP-based
 * lookup, then folds both outcomes into one result code for the task callback. call() fills the
 * server IP list from the anycast config for the task's area and submits up to two callables to a
 * two-thread pool, waiting on them within the task timeout. The HTTP leg runs on its own thread:
 * DNS-over-HTTPS for any non-"0" area, direct httpdns for area "0". The shared handler falls back
 * from DoH to httpdns, walks the IP list on failures, and hands its code through a
 * SynchronousQueue that the httpdns callable polls. mResult, currentType, httpdnsIps and host are
 * shared across these threads.
 */
package com.netease.ntunisdk.httpdns;

import android.text.TextUtils;

import com.netease.ntunisdk.httpdns.anycast.AnyCastProxy;
import com.netease.ntunisdk.httpdns.net.DohRequest;
import com.netease.ntunisdk.httpdns.net.NetHttpdnsResquest;
import com.netease.ntunisdk.httpdns.net.NetProxy;
import com.netease.ntunisdk.httpdns.net.NetRequest;
import com.netease.ntunisdk.httpdns.net.NetResponseHandler;
import com.netease.ntunisdk.httpdns.utils.LogUtil;
import com.netease.ntunisdk.httpdns.utils.Utils;
import com.netease.pharos.diagnose.Callback;
import com.netease.pharos.diagnose.DiagnoseConfig;
import com.netease.pharos.diagnose.ExecutorProxy;
import com.netease.pharos.diagnose.PharosDiagnose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Callable whose return value only says whether the run finished (0) or threw (1); the actual
 * resolution outcome reaches the task through its callback in onResult.
 */
public class Call implements Callable<Integer> {

    public static final String TAG = "Call";

    //父任务
    private Task mParentTask = null;
    //执行结果
    private Result mResult = new Result();
    //执行结果队列
    private SynchronousQueue<Integer> httpdnsResultQueue;
    //httpdns的ip列表
    private ArrayList<String> httpdnsIps;

    //当前请求方式:1=httpdns, 2=doh
    private int currentType = 1;
    //当前host
    private String host;

    /**
     * Does no setup of its own; setmParentTask must be called before call(), which reads the
     * parent task straight away.
     */
    public Call() {
    }

    /**
     * 解析结果处理和日志上报
     */
    private NetResponseHandler buildHandler() {
        // onHandle is synchronized on this handler object, so a DoH reply and an httpdns reply
        // arriving on different threads are processed one at a time, each branching on the
        // currentType value at that moment.
        return new NetResponseHandler() {
            @Override
            public synchronized void onHandle(int code, String info) {
                LogUtil.i("Call [onHandle] start:" + currentType);
                // currentType 2 means the DoH leg is active, and DoH success is reported as code
                // 10 with a JSON body.
                if (currentType == 2) {
                    LogUtil.i("Call [onHandle] doh result: code=" + code + ", content=" + info);
                    //上报日志
                    LogUtil.saveClientLog(
                            "func", "httpdns",
                            "step", "httpdns_doh_done",
                            "httpdns_version", "1.4.4",
                            "httpdns_code", String.valueOf(code),
                            "raw_info", TextUtils.isEmpty(info) ? "{}" : info);
                    // Only code 10 with a parseable body holding an Answer array counts as DoH
                    // success; every other case, parse errors included, falls through to the
                    // httpdns retry below.
                    if (code == 10) {
                        try {
                            if (!TextUtils.isEmpty(info)) {
                                JSONTokener jsonTokener = new JSONTokener(info);
                                JSONObject object = (JSONObject) jsonTokener.nextValue();
                                JSONArray finalIpList = new JSONArray();
                                JSONArray answers = object.optJSONArray("Answer");
                                if (answers != null) {
                                    // The reported ttl is the largest TTL among A records, with 10
                                    // as the floor: answers with TTLs 5 and 300 give 300, a single
                                    // answer with TTL 5 gives 10, and no A records at all give 10
                                    // with an empty addrs array.
                                    int ttl = 10;
                                    for (int i = 0; i < answers.length(); i++) {
                                        JSONObject jsonBeans = answers.getJSONObject(i);
                                        // In the DNS JSON format type 1 is an A record, so AAAA,
                                        // CNAME and other entries are skipped.
                                        int type = jsonBeans.optInt("type");
                                        String ip = jsonBeans.optString("data");
                                        //只取A记录
                                        if (!TextUtils.isEmpty(ip) && type == 1) {
                                            ttl = Math.max(ttl, jsonBeans.optInt("TTL", 10));
                                            finalIpList.put(ip);
                                        }
                                    }
                                    JSONObject resultJson = new JSONObject();
                                    resultJson.put("ttl", ttl);
                                    resultJson.put("ip_from", "doh");
                                    resultJson.put("addrs", finalIpList);
                                    if (resultJson.has("domain")) {
                                        resultJson.remove("domain");
                                    }
                                    // The DoH entry is stored and code 10 is offered even when
                                    // addrs ended up empty, so an Answer array without A records
                                    // still counts as success.
                                    mResult.addHttpDnsIps(resultJson);
                                    //执行成功
                                    httpdnsResultQueue.offer(code);
                                    // Returning here skips the httpdns fallback below.
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            //do nothing
                        }
                    }
                    // Reaching this line means the DoH leg failed. currentType is switched to 1
                    // first, which lets execHttpDnsWithHandler proceed (it returns early while the
                    // type is 2) and makes the DoH wrapper handler drop any late DoH reply. The
                    // same first IP is then retried in httpdns mode.
                    LogUtil.i("Call [handler] doh failure, retry httpdns");
                    //切换httpdns请求
                    currentType = 1;
                    execHttpDnsWithHandler(httpdnsIps.get(0), this);
                } else {
                    LogUtil.i("Call [handler] [onHandle] code=" + code + ", info=" + info);
                    //上报日志
                    LogUtil.saveClientLog(
                            "func", "httpdns",
                            "step", "httpdns_server_done",
                            "httpdns_version", "1.4.4",
                            "httpdns_code", String.valueOf(code),
                            "raw_info", TextUtils.isEmpty(info) ? "{}" : info);

                    // 100 is the httpdns failure code that mergeCode expects, and 10 is success.
                    int finalCode = 100;//默认失败
                    if (200 == code) {
                        if (!TextUtils.isEmpty(info)) {
                            try {
                                //JSON解析到对象
                                JSONObject resultJson = new JSONObject(info);
                                //删除domain字段
                                if (resultJson.has("domain")) {
                                    resultJson.remove("domain");
                                }
                                // A JSON body is stored in mResult either way, so mergeCode can
                                // later read its status field. If that field is present, the leg
                                // is still reported as failed with 100.
                                finalCode = 10;
                                //带status字段时按失败处理，具体状态在mergeCode中转换
                                if (resultJson.has("status")) {
                                    finalCode = 100;
                                }
                                resultJson.put("ip_from", "httpdns");
                                LogUtil.i("Call [handler] [onHandle] result=" + resultJson);
                                LogUtil.i("Call [handler] [onHandle] successed");
                                mResult.addHttpDnsIps(resultJson);
                            } catch (JSONException e) {
                                // A body that isn't valid JSON leaves finalCode at 100 and stores
                                // nothing.
                                LogUtil.i("Call [handler] [onHandle] JSONException=" + e);
                            }
                        }
                        //执行结束
                        httpdnsResultQueue.offer(finalCode);
                    } else {
                        // On a non-200 reply the IP just tried is dropped and the next one is
                        // tried, so each failure shrinks the list by one. For example, three IPs
                        // and three non-200 replies empty the list, which triggers diagnosis and
                        // the final failure offer.
                        if (httpdnsIps != null && !httpdnsIps.isEmpty()) {
                            httpdnsIps.remove(0);
                        }
                        if (httpdnsIps != null && !httpdnsIps.isEmpty()) {
                            execHttpDnsWithHandler(httpdnsIps.get(0), this);
                        } else {
                            LogUtil.i("Call [handler] [onHandle] failure");
                            //拿不到结果时启动网络诊断
                            if (!TextUtils.isEmpty(host)) {
                                // host was set by execHttpDnsWithHandler for the current area, so
                                // diagnosis targets the same httpdns server name the requests
                                // used.
                                String diagnoseUrl = "https://" + host + "/v2/";
                                startDiagnose(diagnoseUrl);
                            }
                            // offer on a SynchronousQueue only hands off while the httpdns
                            // callable is still blocked in poll; once that poll has timed out, the
                            // code is dropped.
                            httpdnsResultQueue.offer(finalCode);
                        }
                    }
                }
            }
        };
    }

    /**
     * 诊断请求
     * @param url 原始诊断域名
     */
    public void startDiagnose(String url) {
        // Starts a background network diagnosis against url and logs its JSON report with step
        // pharos_diagnose. When the task has no project code, the game id is used as the project.
        // Diagnose params supplied by the task take precedence, and defaults are filled in only
        // for missing keys; without them the library's global config is used with only the project
        // set.
        LogUtil.i("startDiagnose:" + url);
        if (!Utils.isSupportDiagnose()) {
            LogUtil.i("is Not Support Diagnose");
            return;
        }
        if (!TextUtils.isEmpty(url)) {
            String requestId = UUID.randomUUID().toString();
            String project = mParentTask.getmProjectCode();// httpdns_project
            if (TextUtils.isEmpty(project)) {
                project = HttpDNSProxy.getInstance().getmJFGameId();// 没有则使用渠道id
            }
            // The diagnosis library is initialised with the application context before either
            // start path below runs.
            PharosDiagnose.init(HttpDNSProxy.getInstance().getmContext());

            JSONObject gameDiagnoseParams = mParentTask.getDiagnoseParams();//业务方指定的诊断参数（覆盖使用）

            // The callback only logs the report; a null report is ignored and a failure to tag it
            // is logged rather than thrown.
            Callback<JSONObject> callback = new Callback<JSONObject>() {
                @Override
                public void onFinish(JSONObject object) {
                    LogUtil.i("diagnose[result]:" + object);
                    if (object != null) {
                        try {
                            //统一客户端上报字段格式
                            object.put("step", "pharos_diagnose");
                            LogUtil.saveClientLog(object.toString());
                        } catch (Exception e) {
                            LogUtil.e("diagnose exception:" + e);
                        }
                    }
                }
            };
            // The task's params object is changed in place, so the defaults added here remain on
            // it for later diagnoses.
            if (gameDiagnoseParams != null) {
                //游戏有自定义诊断参数
                LogUtil.d("use game diagnose params:" + gameDiagnoseParams);
                //只在诊断没有modules时兜底设置
                if (!gameDiagnoseParams.has("modules")) {
                    // The default modules are dns, mtr and curl_info; an existing modules key is
                    // left untouched even if its array is empty.
                    try {
                        JSONArray array = new JSONArray();
                        array.put("dns");
                        array.put("mtr");
                        array.put("curl_info");
                        gameDiagnoseParams.put("modules", array);
                    } catch (Exception e) {
                        LogUtil.e("diagnose add modules exception:" + e);
                    }
                }
                //只在诊断没有domain_whitelist时兜底设置原始诊断域名
                if (!gameDiagnoseParams.has("domain_whitelist")) {
                    try {
                        JSONArray array = new JSONArray();
                        array.put(url);
                        gameDiagnoseParams.put("domain_whitelist", array);
                    } catch (Exception e) {
                        LogUtil.e("diagnose add modules domain_whitelist:" + e);
                    }
                }
                // url is applied after fromJson, and the fixed settings that follow override
                // whatever the params held for project, request id, internal use, logging, a 20000
                // ms timeout and area.
                DiagnoseConfig config = DiagnoseConfig.fromJson(gameDiagnoseParams).url(url);
                config.setProject(project);
                config.setRequestId(requestId);
                config.setInternUse(true);
                config.setLogOpen(true);
                config.timeout(20000L);
                config.setArea(mParentTask.getmOversea());
                // The executor proxy starts each command on a new thread, so diagnosis work runs
                // off the calling thread.
                PharosDiagnose.startDiagnose(config, callback, new ExecutorProxy() {
                    @Override
                    public void run(Runnable command) {
                        new Thread(command).start();
                    }
                });
            } else {
                //游戏无自定义诊断参数
                LogUtil.d("use unisdk diagnose params");
                PharosDiagnose.getGlobalConfig().setProject(project);
                PharosDiagnose.startDiagnose(url, requestId, callback, new ExecutorProxy() {
                    @Override
                    public void run(Runnable command) {
                        new Thread(command).start();
                    }
                });
            }
        } else {
            LogUtil.e("host is null, not start diagnose");
        }
    }

    @Override
    public Integer call() throws Exception {
        // Two threads are enough for the DNS and httpdns callables; shutdownNow in finally
        // interrupts whichever one is still running when call returns.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            LogUtil.i("Call [call] 执行任务");
            LogUtil.i("Call [call] timeout = " + mParentTask.getmTimeout());
            // Dual mode is on only when httpdnsOnly is exactly "false"; empty, null or any other
            // value means httpdns alone.
            String httpdnsOnly = mParentTask.getmHttpDnsOnly();
            boolean isDual = false;
            if (!TextUtils.isEmpty(httpdnsOnly)) {
                if ("false".equals(httpdnsOnly)) {
                    isDual = true;
                }
            }
            // The task timeout is in seconds, so 5 becomes 5000 ms; it bounds the DNS wait and the
            // httpdns poll.
            final long timeout = mParentTask.getmTimeout() * 1000L;
            LogUtil.i("thread id=" + Thread.currentThread().getId() + ", taskId=" + mParentTask.getmTaskId());
            LogUtil.i("Call [call] mParentTask=" + mParentTask.toString());
            mResult.addDomain(mParentTask.getmDomain());
            //同步阻塞队列
            httpdnsResultQueue = new SynchronousQueue<>();
            httpdnsIps = new ArrayList<>();
            LogUtil.i("Call [call] use configContent");
            String configContent = AnyCastProxy.getInstance().getConfigContent();
            if (!TextUtils.isEmpty(configContent)) {
                try {
                    JSONObject configJson = new JSONObject(configContent);
                    LogUtil.i("Call [call] configJson=" + configJson.toString()
                            + ", area=" + mParentTask.getmOversea());
                    // Area "0" takes the mainland array and any other non-empty area takes the
                    // oversea array. An empty area, missing config or a parse error leaves the
                    // list empty, which makes the httpdns callable fail at once with 100.
                    if (!TextUtils.isEmpty(mParentTask.getmOversea())) {
                        if ("0".equals(mParentTask.getmOversea())) {//海内
                            if (configJson.has("mainland")) {
                                JSONArray mainland = configJson.optJSONArray("mainland");
                                if (mainland != null && mainland.length() > 0) {
                                    for (int i = 0; i < mainland.length(); i++) {
                                        httpdnsIps.add(mainland.optString(i));
                                    }
                                }
                            }
                        } else {//海外
                            if (configJson.has("oversea")) {
                                JSONArray oversea = configJson.optJSONArray("oversea");
                                if (oversea != null && oversea.length() > 0) {
                                    for (int i = 0; i < oversea.length(); i++) {
                                        httpdnsIps.add(oversea.optString(i));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.i("Call [call] configContent parse Exception=" + e);
                }
            }
            // ---------定义dns回调函数-----------
            final Callable<Integer> dnsCallable = new Callable<Integer>() {
                @Override
                public Integer call() {
                    // DNS codes are 1000 for success and 10000 for failure; mergeCode relies on
                    // these exact values.
                    int code_call = 10000;//默认失败
                    LogUtil.i("Call [dnsCallable] 执行dns解析 start");
                    JSONObject ipsObject = new JSONObject();
                    //执行dns解析操作
                    ArrayList<String> dnsIpsList = Utils.dns(mParentTask.getmDomain());
                    JSONArray dnsIps = new JSONArray();
                    if (dnsIpsList != null && dnsIpsList.size() > 0) {
                        LogUtil.i("Call [dnsCallable] dnsIpsList=" + dnsIpsList.toString());
                        for (int i = 0; i < dnsIpsList.size(); i++) {
                            dnsIps.put(dnsIpsList.get(i));
                        }
                    }
                    if (dnsIps.length() > 0) {
                        try {
                            ipsObject.put("addrs", dnsIps);
                        } catch (JSONException e) {
                            LogUtil.i("Call [dnsCallable] JSONException=" + e.toString());
                        }
                    }
                    // The dns entry is stored even when it has no addrs. Domain, task id and this
                    // call are recorded on mResult only on this path.
                    mResult.addDnsIps(ipsObject);
                    mResult.setmDomain(mParentTask.getmDomain());
                    mResult.setmTaskId(mParentTask.getmTaskId());
                    mResult.setmCall(Call.this);
                    if (ipsObject.has("addrs")) {
                        code_call = 1000;
                    } else {
                        code_call = 10000;
                    }
                    LogUtil.i("Call [dnsCallable] 执行dns解析 done, code=" + code_call);
                    return code_call;
                }
            };
            NetResponseHandler handler = buildHandler();
            final Callable<Integer> httpdnsCallable = new Callable<Integer>() {
                @Override
                public Integer call() {
                    // 100 is returned for an empty IP list, a poll that times out, or an
                    // interrupt.
                    int code_call = 100;
                    if (httpdnsIps == null || httpdnsIps.isEmpty()) {
                        //ip列表为空
                        LogUtil.i("Call [httpdnsCallable] ip列表为空，直接失败");
                        return code_call;
                    }
                    LogUtil.i("Call [httpdnsCallable] 执行httpdns解析 start, ip=" + httpdnsIps.get(0));
                    // execWithHandler only starts a thread and returns, so the result arrives
                    // later through the queue; poll waits up to the full timeout for the handler's
                    // offer.
                    execWithHandler(httpdnsIps.get(0), handler);
                    try {
                        Integer httpRespCode = httpdnsResultQueue.poll(timeout, TimeUnit.MILLISECONDS);
                        if (httpRespCode != null) {
                            code_call = httpRespCode;
                        }
                        LogUtil.i("Call [httpdnsCallable] 执行httpdns解析 done, code=" + code_call);
                    } catch (InterruptedException e) {
                        // 恢复中断状态
                        Thread.currentThread().interrupt();
                        LogUtil.i("Call [httpdnsCallable] interrupted");
                    }
                    return code_call;
                }
            };
            // Elapsed time is measured across the DNS wait so that the httpdns wait can use only
            // what remains.
            long startMills = System.currentTimeMillis();
            //----------线程执行dns解析----------------
            Future<Integer> dnsResultFuture = null;
            Future<Integer> httpdnsResultFuture;
            if (isDual) {//双域名解析
                dnsResultFuture = executor.submit(dnsCallable);
            }
            //-----------线程执行httpdns解析------------
            httpdnsResultFuture = executor.submit(httpdnsCallable);
            //先获取dns结果
            int dnsResultCode = 10000;
            if (dnsResultFuture != null) {
                try {
                    // The DNS result is awaited first with the full timeout; a timeout cancels the
                    // lookup and counts as failure 10000.
                    dnsResultCode = dnsResultFuture.get(timeout, TimeUnit.MILLISECONDS);
                } catch (TimeoutException te) {
                    LogUtil.i("Call [call] dns超时");
                    dnsResultFuture.cancel(true);
                    dnsResultCode = 10000;
                } catch (Exception e) {
                    LogUtil.i("Call [call] dns异常=" + e);
                    dnsResultCode = 10000;
                }
            }
            //统计执行耗时
            long endMills = System.currentTimeMillis();
            long costMills = endMills - startMills;
            // The httpdns wait gets the time left, with 500 ms as the floor. With a 5000 ms
            // timeout, a DNS wait of 1200 ms leaves 3800, and one of 4800 ms leaves 500. In
            // non-dual mode almost no time has passed, so the wait is close to the full timeout.
            costMills = Math.max(500, timeout - costMills);
            //获取httpdns结果
            int httpdnsCode = 100;
            try {
                httpdnsCode = httpdnsResultFuture.get(costMills, TimeUnit.MILLISECONDS);//剩余超时时间
            } catch (TimeoutException te) {
                LogUtil.i("Call [call] httpdns超时");
                httpdnsResultFuture.cancel(true);
                httpdnsCode = 100;
            } catch (Exception e) {
                LogUtil.i("Call [call] httpdns异常=" + e);
                httpdnsCode = 100;
            }
            //计算结果
            int code = mergeCode(dnsResultCode, httpdnsCode, isDual);
            // The merged code is stored on mResult before onResult runs, so the callback sees it
            // in both the code argument and the result object.
            mResult.setmCode(code);//设置结果
            //处理结果
            onResult(code);
            // 0 only means the run finished; success or failure of the lookup is carried by the
            // merged code.
            return 0;
        } catch (Exception e) {
            LogUtil.i("Call [call] Exception=" + e.toString());
            e.printStackTrace();
            // Any unexpected exception returns 1 without calling onResult, so the task callback is
            // not invoked for this run.
            return 1;
        } finally {
            executor.shutdownNow();//关闭线程池
        }
    }

    /**
     * 异步执行请求
     */
    private void execWithHandler(final String ip, final NetResponseHandler handler) {
        // An empty ip or a missing parent task sends nothing, leaving the httpdns callable to wait
        // out its poll.
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        if (mParentTask == null) {
            return;
        }
        // The area picks the mode on a fresh thread, and currentType is set before the request so
        // the shared handler routes the reply correctly. An empty area sends nothing at all.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String httpdnsType = mParentTask.getmOversea();
                if (!TextUtils.isEmpty(httpdnsType)) {
                    if ("0".equals(httpdnsType)) {//海内类型的默认使用httpdns解析
                        currentType = 1;
                        execHttpDnsWithHandler(ip, handler);
                        return;
                    }
                    currentType = 2;
                    execDohWithHandler(ip, handler);
                }
            }
        });
        thread.setName("httpdnsThread");
        thread.start();
    }

    /**
     * doh模式
     */
    private synchronized void execDohWithHandler(final String ip, final NetResponseHandler responseHandler) {
        // Queries the dns.google JSON resolver for A records of the task domain while connecting
        // to the given ip. Like the httpdns variant, this method is synchronized on this Call, so
        // a type check and its send can't interleave with the other mode's.
        LogUtil.i("Call [call] doh start");
        // If the handler has already switched to httpdns, no DoH request is sent.
        if (currentType == 1) {
            return;
        }
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("name", mParentTask.getmDomain());
        queryMap.put("type", "a");
        StringBuilder urlBuilder = new StringBuilder("https://dns.google/resolve");
        String params = Utils.encodeQs(queryMap);
        if (!TextUtils.isEmpty(params)) {
            urlBuilder.append("?").append(params);
        }
        String url = urlBuilder.toString();
        //doh请求参数
        HashMap<String, Object> header = new HashMap<>();
        //接受类型返回
        header.put("Accept", "application/dns-json");
        String domain = mParentTask.getmDomain();
        //参数封装
        NetRequest request = new DohRequest(url, header);
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("domain", domain);
        request.setIp(ip);
        request.setmParams(requestParams);
        //超时设置
        int timeout = mParentTask.getmTimeout() * 1000;
        request.setmConnectTimeOut(timeout);
        request.setmReadTimeOut(timeout);
        LogUtil.i("Call [execDoh] request=" + request.toString());
        //上报日志
        LogUtil.saveClientLog(
                "func", "httpdns",
                "step", "httpdns_doh_start",
                "httpdns_version", "1.4.4",
                "raw_info", request.toJSONString()
        );
        // This wrapper forwards a reply only while currentType is still 2, so a DoH reply that
        // arrives after the switch to httpdns is discarded.
        NetResponseHandler dohResponseHandler = new NetResponseHandler() {
            @Override
            public void onHandle(int code, String info) {
                LogUtil.i("Call [execDoh] doh currentType=" + currentType + ",ip:"+ip);
                //这里需要核对当前类型，防数据串（doh和httpdns异步都会回调request到这里）
                if (currentType == 2) {
                    responseHandler.onHandle(code, info);  //doh的结果处理
                }
            }
        };
        request.setmNetResponseHandler(dohResponseHandler);
        //doh请求
        NetProxy.getInstance().sendRequest(request);
    }

    /**
     * httpdns模式
     */
    private synchronized void execHttpDnsWithHandler(final String ip, final NetResponseHandler handler) {
        LogUtil.i("Call [execHttpdns] 执行httpdns解析");
        if (currentType == 2) {
            return;
        }
        // The server is addressed by raw IP with path /v2/, and the host name is passed separately
        // to the request.
        String url = "https://" + ip + "/v2/";
        // The mainland host is the default and is replaced by the oversea host for any non-"0"
        // area. Because host is also read by the failure path to build the diagnose URL, it is set
        // before any request goes out.
        host = "dns-mainland.example";

        HashMap<String, Object> headers = new HashMap<>();
        headers.put("AUTH-TOKEN", mParentTask.getmToken());
        headers.put("AUTH-PROJECT", mParentTask.getmProjectCode());
        // X-NTES-PROJECT uses the task appid only when the game id is the literal string "null"
        // and an appid exists; otherwise the game id is sent as is.
        if (HttpDNSProxy.getInstance().getmJFGameId().equals("null") && !TextUtils.isEmpty(mParentTask.getmAppid())) {
            headers.put("X-NTES-PROJECT", mParentTask.getmAppid());
        } else {
            headers.put("X-NTES-PROJECT", HttpDNSProxy.getInstance().getmJFGameId());
        }
        headers.put("X-NTES-SDK", mParentTask.getmSource());
        String oversea = mParentTask.getmOversea();
        if (!TextUtils.isEmpty(oversea)) {
            if ("0".equals(oversea)) {
                host = "dns-mainland.example";//国内域名
            } else {
                host = "dns-oversea.example";//国外域名
            }
            LogUtil.i("Call [execHttpdns] 执行httpdns解析 host=" + host);
        }
        NetRequest request = new NetHttpdnsResquest(url, host, "GET", headers, null);
        Map<String, Object> params = new HashMap<>();
        params.put("domain", mParentTask.getmDomain());
        request.setmParams(params);
        request.setIp(ip);
        //超时
        int timeout = mParentTask.getmTimeout() * 1000;
        request.setmConnectTimeOut(timeout);
        request.setmReadTimeOut(timeout);
        LogUtil.i("Call [execHttpdns] request=" + request.toString());
        //上报日志
        LogUtil.saveClientLog(
                "func", "httpdns",
                "step", "httpdns_server_start",
                "httpdns_version", "1.4.4",
                "raw_info", request.toJSONString()
        );
        // The shared handler is attached directly, with no type filter, so its own currentType
        // branch decides how the reply is handled.
        request.setmNetResponseHandler(handler);
        NetProxy.getInstance().sendRequest(request);
    }

    //getter and setter

    public Task getmParentTask() {
        return mParentTask;
    }

    /**
     * Must be set before call(); every request, diagnosis and result path reads the parent task.
     */
    public void setmParentTask(Task mParentTask) {
        this.mParentTask = mParentTask;
    }

    /**
     * 合并dns和httpdns的结果码
     * @param dnsCode 普通dns结果
     * @param httpDnsCode httpdns结果
     */
    int mergeCode(int dnsCode, int httpDnsCode, boolean isDual) {
        // The dual-mode codes are chosen so that their sum identifies the pair: DNS 1000 or 10000
        // plus httpdns 10 or 100 gives four distinct sums.
        int finalCode = 0;
        //httpdns服务端返回的status，默认0
        int httpDnsServerStatus = 0;
        // The server status comes from the stored httpdnsips entry and stays 0 when no httpdns
        // body carried a status field.
        if (mResult.getResult().has("httpdnsips")) {
            JSONObject httpdnsObject = mResult.getResult().optJSONObject("httpdnsips");
            if (httpdnsObject != null) {
                if (httpdnsObject.has("status")) {
                    httpDnsServerStatus = httpdnsObject.optInt("status");
                }
            }
        }
        if (isDual) {//双域名解析模式
            // For example, DNS success 1000 plus httpdns failure 100 gives 1100; with server
            // status 3 the result is 20003, and with status 0 it is 2.
            int sum = dnsCode + httpDnsCode;
            // dnsCode=1000 httpDnsCode=10（sum=1010）表示dns成功，httpDns成功
            if (1010 == sum) {
                finalCode = 0;
            }
            // dnsCode=10000 httpDnsCode=100（sum=10100）表示dns失败，httpDns失败
            else if (10100 == sum) {
                if (httpDnsServerStatus == 0) {//status=0,客户端异常
                    finalCode = 1;
                } else {//server异常，转换成>10000的code
                    finalCode = 10000 + httpDnsServerStatus;
                }
            }
            // dnsCode=10000 httpDnsCode=10（sum=10010）表示dns失败，httpDns成功
            else if (10010 == sum) {
                finalCode = 3;
            }
            // dnsCode=1000 httpDnsCode=100（sum=1100）表示dns成功，httpDns失败
            else if (1100 == sum) {
                if (httpDnsServerStatus == 0) {//status=0,返回dns成功
                    finalCode = 2;
                } else {//server异常，转换成>20000的code
                    finalCode = 20000 + httpDnsServerStatus;
                }
            } else {
                // Any sum outside the four known pairs falls back to 1, the same as a client-side
                // failure.
                finalCode = 1;
            }
        } else {//非双域名解析模式
            // Outside dual mode the DNS code is ignored: httpdns 10 gives 0, and a failure with
            // status 5 gives 10005.
            if (10 == httpDnsCode) {
                finalCode = 0;
            } else {
                if (httpDnsServerStatus == 0) {//status=0,客户端异常
                    finalCode = 1;
                } else {//server异常，转换成>10000的code
                    finalCode = 10000 + httpDnsServerStatus;
                }
            }
        }
        LogUtil.i("Call [mergeCode] dnsCode=" + dnsCode
                + ", httpdnsCode=" + httpDnsCode
                + ", isDualMode=" + isDual
                + ", finalCode=" + finalCode);
        return finalCode;
    }

    private void onResult(final int finalCode) {
        // Logs the final code and stored result, then passes the code, this call and mResult to
        // the task callback. Without a parent task nothing is logged or reported.
        if (mParentTask != null) {
            LogUtil.saveClientLog(
                    "func", "httpdns",
                    "step", "httpdns_done",
                    "httpdns_version", "1.4.4",
                    "httpdns_code", String.valueOf(finalCode),
                    "raw_info", mResult != null && mResult.getResult() != null ? mResult.getResult().toString() : "null"
            );
            LogUtil.i("Call [onResult] finalCode=" + finalCode + ", mResult=" + mResult);
            mParentTask.getmTaskCallback().onResult(finalCode, this, mResult);
        }
    }

    @Override
    public String toString() {
        // With no parent task there is no domain to show, so an empty string is returned.
        if (mParentTask == null) {
            return "";
        }
        return "mDomain:" + mParentTask.getmDomain();
    }
}
