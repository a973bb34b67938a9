/*
 * Describes one resolution request built by HttpDNSProxy.httpdns: credentials, source, options,
 * the domains to resolve and the caller's callback. addToHttpdnsQueue turns each domain entry into
 * a Call linked back to this task and puts it on the Dispatcher. Results come back through
 * mTaskCallback, which stores them in Filter under a key built from project, domain and source,
 * and then forwards the result JSON to the caller.
 */
package com.netease.ntunisdk.httpdns;

import android.text.TextUtils;

import com.netease.ntunisdk.httpdns.callback.TaskCallback;
import com.netease.ntunisdk.httpdns.dispatcher.Dispatcher;
import com.netease.ntunisdk.httpdns.utils.LogUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class Task {

    public static final String TAG = "Task";

    private String mTaskId = null;
    private String mProjectCode = null;
    private String mToken = null;
    private String mDomain = null;
    private String mAppid = null;
    /**
     * HttpDNSProxy's one-argument cache lookup assumes this default, so requests sent without a
     * source are found by that lookup.
     */
    private String mSource = "app";
    private String mHttpDnsOnly = "false";
    /**
     * Kept when the request has no timeout or one that does not parse as an integer.
     */
    private int mTimeout = 10;

    private JSONObject mDiagnoseParams = null;

    /**
     * Overwritten by httpdns with the config-file value before the task is queued.
     */
    private String mOversea = "0";
    private ArrayList<String> mDomainArray = new ArrayList<>();//存放具体的域名
    private ArrayList<Result> mResultArray = new ArrayList<>();
    private HttpDnsCallBack mCallBack = null;

    public ArrayList<String> getmDomainArray() {
        return mDomainArray;
    }

    public void setmDomainArray(ArrayList<String> mDomainArray) {
        this.mDomainArray = mDomainArray;
    }

    public ArrayList<Result> getmResultArray() {
        return mResultArray;
    }

    public void setmResultArray(ArrayList<Result> mResultArray) {
        this.mResultArray = mResultArray;
    }

    public void addResult(Result result) {
        this.mResultArray.add(result);
    }

    public String getmTaskId() {
        return mTaskId;
    }

    public void setmTaskId(String mTaskId) {
        this.mTaskId = mTaskId;
    }

    public String getmProjectCode() {
        return mProjectCode;
    }

    public void setmProjectCode(String mProjectCode) {
        this.mProjectCode = mProjectCode;
    }

    public String getmToken() {
        return mToken;
    }

    public void setmToken(String mToken) {
        this.mToken = mToken;
    }

    public String getmDomain() {
        return mDomain;
    }

    public String getmAppid() {
        return mAppid;
    }

    public void setmAppid(String mAppid) {
        this.mAppid = mAppid;
    }

    public void setmDomain(String mDomain) {
        this.mDomain = mDomain;
    }

    public String getmSource() {
        return mSource;
    }

    public void setmSource(String mSource) {
        this.mSource = mSource;
    }

    public String getmHttpDnsOnly() {
        return mHttpDnsOnly;
    }

    public void setmHttpDnsOnly(String mHttpDnsOnly) {
        this.mHttpDnsOnly = mHttpDnsOnly;
    }

    public int getmTimeout() {
        return mTimeout;
    }

    public void setmTimeout(int mTimeout) {
        this.mTimeout = mTimeout;
    }

    public String getmOversea() {
        return mOversea;
    }

    public void setmOversea(String mOversea) {
        this.mOversea = mOversea;
    }

    public TaskCallback getmTaskCallback() {
        return mTaskCallback;
    }

    public void setmTaskCallback(TaskCallback mTaskCallback) {
        this.mTaskCallback = mTaskCallback;
    }

    public HttpDnsCallBack getmCallBack() {
        return mCallBack;
    }

    public void setmCallBack(HttpDnsCallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    /**
     * Caches the result before invoking the caller's callback, so a cache query made inside that
     * callback already sees it. The key uses the parent's project and source with this task's
     * mDomain.
     */
    private TaskCallback mTaskCallback = new TaskCallback() {
        @Override
        public void onResult(int code, Call call, Result result) {
            // call and result must be non-null, since both are dereferenced before anything is
            // cached; the caller receives result.getResult(), not the Result wrapper.
            LogUtil.i("Task [onResult] code=" + code + ", mTaskId=" + mTaskId + ", " + "result=" + result.toString() + ", 收到回调=" + call.toString());
            String project = call.getmParentTask().getmProjectCode();
            String token = call.getmParentTask().getmToken();
            String source = call.getmParentTask().mSource;
            String key = "pj__" + project + "__dm__" + mDomain + "__src__" + source;
            Filter.getInstance().cacheResult(key, result);
            // With a null caller callback the result is still cached.
            if (null != mCallBack) {
                mCallBack.onResult(code, result.getResult());
            }
        }
    };

    public void addToHttpdnsQueue() {
        // Queues one Call per list entry, duplicates included; an empty list, as when a URL-form
        // domain yielded no host, queues nothing.
        if ((null != mDomainArray) && (mDomainArray.size() > 0)) {
            for (String domain : mDomainArray) {
                Call call = new Call();
                call.setmParentTask(this);
                Dispatcher.getInstance().put(call);
            }
        }
    }

    public void addDomain(String domain) {
        // Null and empty strings are dropped, so they never become Calls.
        if (!TextUtils.isEmpty(domain)) {
            this.mDomainArray.add(domain);
        }
    }

    public JSONObject getDiagnoseParams() {
        return mDiagnoseParams;
    }

    public void setDiagnoseParams(JSONObject mDiagnoseParams) {
        this.mDiagnoseParams = mDiagnoseParams;
    }

    @Override
    public String toString() {
        return "mTaskId=" + mTaskId + ", mProjectCode=" + mProjectCode + ", mToken=" + mToken + ", mDomain=" + mDomain + ", mDomainArray=" + mDomainArray.toString() + ", mResultArray=" + mResultArray.toString();
    }
}
