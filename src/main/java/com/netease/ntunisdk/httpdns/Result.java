/*
 * Holds the outcome of one resolution call as a JSON object with domain, dnsips, httpdnsips and
 * diagnose entries, plus a code and a link to its Call. When an HTTP DNS answer carries a non-zero
 * ttl, a timer removes the matching entry from Filter's result map shortly before the ttl runs
 * out, which is how cached results expire. mCall must be set before addHttpDnsIps is called, or
 * that timer is not scheduled.
 */
package com.netease.ntunisdk.httpdns;

import com.netease.ntunisdk.httpdns.utils.LogUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Result {

    private static final String TAG = "Result";

    private String mDomain = null;
    private String mTaskId = null;
    /**
     * The adders write into this object; setResult can replace it, and a null replacement makes
     * addDomain, addHttpDnsIps and addDnsIps do nothing.
     */
    private JSONObject result = new JSONObject();

    private JSONObject diagnoseResult = null;
    private int mCode = 0;
    private Call mCall = null;
    private int mTtl = 0;
    

    public String getmDomain() {
        return mDomain;
    }

    public void setmDomain(String mDomain) {
        this.mDomain = mDomain;
    }

    public String getmTaskId() {
        return mTaskId;
    }

    public void setmTaskId(String mTaskId) {
        this.mTaskId = mTaskId;
    }

    public Call getmCall() {
        return mCall;
    }

    public void setmCall(Call mCall) {
        this.mCall = mCall;
    }

    public long getmTTL() {
        return mTtl;
    }

    public void setmTTL(int ttl) {
        mTtl = ttl;
        LogUtil.i(TAG + " [setmTTL] mTtl=" + mTtl);
        // Eviction runs 30 seconds before the ttl ends, or after 100 seconds when the ttl is 30 or
        // less, because the delay is multiplied by 1000 for Timer.schedule. A ttl of 300 gives 270
        // s, 31 gives 1 s and 20 gives 100 s.
        final int delayTime = (ttl <= 30) ? 100 : ttl - 30;
        LogUtil.i(TAG + " [setmTTL] delayTime=" + delayTime);

        // No timer is scheduled without a Call, because the cache key is built from the Call's
        // parent task.
        if (null != mCall) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    LogUtil.i(TAG + " [Timer] [schedule] " + "ttl过期，清除缓存");
                    Map<String, Result> map = Filter.getInstance().getmResultMap();
                    // Must match the key Task caches under and HttpDNSProxy looks up; locking on
                    // the map keeps the check and the removal together, and each Timer is
                    // cancelled after its one run so its thread ends.
                    String key = "pj__" + mCall.getmParentTask().getmProjectCode() + "__dm__" + mCall.getmParentTask().getmDomain() + "__src__" + mCall.getmParentTask().getmSource();
                    synchronized (map) {
                        if (map.containsKey(key)) {
                            Filter.getInstance().getmResultMap().remove(key);
                        }
                        if (null != timer) {
                            timer.cancel();
                        }
                    }
                }
            }, delayTime * 1000);
        }
    }

    public void addDomain(String domain) {
        LogUtil.i(TAG + " [setDomain]");

        if (null != result) {
            try {
                result.put("domain", domain);
            } catch (JSONException e) {
                LogUtil.i(TAG + " [setDomain] JSONException=" + e);
            }
        }
    }

    public void addHttpDnsIps(JSONObject httpdnsips) {
        LogUtil.i(TAG + " [setHttpDnsIps]");

        if (null != result) {
            try {
                result.put("httpdnsips", httpdnsips);
            } catch (JSONException e) {
                LogUtil.i(TAG + " [setHttpDnsIps] JSONException=" + e);
            }

            // A ttl of 0 or a missing ttl key schedules no eviction for this result.
            if(httpdnsips.has("ttl")){
                int ttl = httpdnsips.optInt("ttl");
                if(ttl != 0) {
                    setmTTL(ttl);
                }
            }
        }
    }

    public void addDnsIps(JSONObject dnsips) {
        LogUtil.i(TAG + " [setHttpDnsIps]");
        LogUtil.i(TAG + " [setHttpDnsIps] info=" + dnsips.toString());

        if (null != result) {
            try {
                result.put("dnsips", dnsips);
            } catch (JSONException e) {
                LogUtil.i(TAG + " [setHttpDnsIps] JSONException=" + e);
            }
        }
    }

    public JSONObject getResult() {
        return result;
    }

    public void setResult(JSONObject result) {
        this.result = result;
    }

    public int getmCode() {
        return mCode;
    }

    public void setmCode(int mCode) {
        this.mCode = mCode;
    }

    @Override
    public String toString() {
        return "result:" + result;
    }

    public void addDiagnose(JSONObject diagnose) {
        if(diagnose != null){
            try {
                result.put("diagnose",diagnose);
            } catch (JSONException e) {
                LogUtil.i(TAG + " [addDiagnose] JSONException=" + e);
            }
        }
    }
}
