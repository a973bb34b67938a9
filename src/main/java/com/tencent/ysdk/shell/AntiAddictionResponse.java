/*
 * Parses a successful reply into sdk_conf and dex_info, resets DexManager whenever a data object
 * is present, and loads a dex when dex_info names a complete one. onResponse parses only when the
 * base code is 0; parse errors are only logged.
 */
package com.tencent.ysdk.shell;

import android.text.TextUtils;

import org.json.JSONObject;

public class AntiAddictionResponse extends RequestResponse {
    public String sdkConf = "";
    public String dexInfo = "";

    private void parseData(ResponseData response) {
        try {
            // getString throws when "time" is absent, which the catch turns into a logged error
            // and skips the rest.
            String timestamp = response.getString("time");
            
            if (!response.has("data")) {
                YsdkLog.w("AntiAddiction", response.toString());
                return;
            }
            
            ResponseData dataObj = new ResponseData(response.getJSONObject("data"));

            String patchInfo = dataObj.optString("patch_info", "");
            this.sdkConf = dataObj.optString("sdk_conf", "");

            // The reset runs for every reply with data, so a reply without dex_info still triggers
            // it.
            DexManager.reset();
            boolean hasDexInfo = dataObj.has("dex_info");
            if (!hasDexInfo) {
                return;
            }

            this.dexInfo = dataObj.optString("dex_info", "");
            
            // dex_info is itself a JSON string, parsed a second time for main, md5 and url.
            JSONObject dexInfoJson = new ResponseData(this.dexInfo);
            String mainClass = dexInfoJson.optString("main", "");
            String md5 = dexInfoJson.optString("md5", "");
            String url = dexInfoJson.optString("url", "");
            
            boolean hasMainClass = !TextUtils.isEmpty(mainClass);
            boolean hasMd5 = !TextUtils.isEmpty(md5);
            boolean hasUrl = !TextUtils.isEmpty(url);
            
            // A load needs all three non-empty; e.g. a missing md5 leaves the dex unloaded after
            // the reset.
            if (hasMainClass && hasMd5 && hasUrl) {
                DexManager.load(url, md5, mainClass);
            }
        } catch (Exception e) {
            YsdkLog.e("AntiAddiction", "error=" + e.getMessage());
        }
    }

    @Override
    public void onResponse(ResponseData response) {
        super.parseBase(response);
        if (this.code == 0) {
            this.parseData(response);
        } else {
            YsdkLog.w("AntiAddiction", response.toString());
        }
    }
}
