/*
 * Holds the report for one network request as public fields, with defaults meaning local DNS, no
 * backup URL and request IP 0.0.0.0. wrapDomainInfo copies the routing outcome from a DomainInfo
 * into reqip, backupurl and ip_from, and toJson turns the fields into a JSON object whose keys
 * match the field names.
 */
package com.netease.ntunisdk.evonet.core;

import com.netease.ntunisdk.evonet.base.Logger;

import org.json.JSONObject;

public final class NetworkSliceData {
    public String method;
    public String url;
    public int rawcode = 0;
    public String raw_msg = "";
    public int status_code;
    public long elapsed_time;
    public boolean http_dns;
    public String ip_from = "local_dns";
    public String backupurl = "";
    public String reqip = "0.0.0.0"; // Fallback 域名请求时为 0.0.0.0
                                     // 否则为当前请求的IP
    public String queueName = "";


    /**
     * A failing put is logged, and the fields added so far are still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("method",this.method);
            json.put("url",this.url);
            json.put("rawcode",this.rawcode);
            json.put("raw_msg",this.raw_msg);
            json.put("status_code",this.status_code);
            json.put("elapsed_time",this.elapsed_time);
            json.put("http_dns",this.http_dns);
            json.put("ip_from",this.ip_from);
            json.put("reqip",this.reqip);
            json.put("backupurl",this.backupurl);
            json.put("queueName",this.queueName);
        }catch (Exception e) {
            Logger.logStackTrace(e);
        }
        return json;
    }

    /**
     * A null entry leaves all fields as they are; states other than IP_DIRECT and FALLBACK_DOMAIN
     * update only ip_from, so reqip and backupurl keep their earlier values.
     */
    public void wrapDomainInfo(DomainInfo domainInfo) {
        if (domainInfo == null) {
            return;
        }

        if (domainInfo.getStatus() == DomainInfo.IP_DIRECT) {
            // HTTPDNS桶
            reqip = domainInfo.getCurrentActiveIp();
            backupurl = "";
            ip_from = domainInfo.getIpFrom();

        } else if (domainInfo.getStatus() == DomainInfo.FALLBACK_DOMAIN) {
            // Fallback桶
            reqip = "0.0.0.0";
            backupurl = domainInfo.getCurrentFallbackDomain();
            ip_from = "fallback_domain";

        } else {
            // 其他状态，只记录IP来源
            ip_from = domainInfo.getIpFrom();
        }
    }

    public boolean isLogUploadReq() {
        // Compared case-sensitively; the default empty queue name is not a log upload.
        return "LOG".equals(queueName);
    }
}
