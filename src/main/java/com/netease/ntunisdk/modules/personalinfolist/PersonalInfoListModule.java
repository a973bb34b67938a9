/*
 * Module entry point that, when constructed, reads flags from a bundled asset config into shared
 * PILConstant state, then initializes HookManager, and answers extendFunc calls that carry JSON
 * params. readLibraryConfig tries the asset ntunisdk_config first and falls back to ntunisdk.cfg,
 * parsing the content as a JSON object. An "EB" of "1" sets PILConstant.isOversea true, and a
 * "DISABLE_PIL_REPORT" of "1" sets PILConstant.isReport false; otherwise both are left as they
 * were. extendFunc forwards the raw params to ClientLogReporter.reportDirectly only for the
 * methodId uploadPersonalInfoEventDirectly, and returns the parsed params with a result code
 * added.
 */
package com.netease.ntunisdk.modules.personalinfolist;

import android.content.Context;
import android.content.res.AssetManager;

import com.netease.ntunisdk.modules.base.BaseModules;
import com.netease.ntunisdk.modules.base.call.IModulesCall;
import com.netease.ntunisdk.modules.base.utils.LogModule;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PersonalInfoListModule extends BaseModules {

    private static final String TAG = "UNISDK PersonalInfoListModule";

    public PersonalInfoListModule(Context context, IModulesCall modulesCall) {
        super(context, modulesCall);
        // The config is read before HookManager.init, so the PILConstant flags are already set
        // when init runs.
        readLibraryConfig();
        HookManager.init(context);
    }

    @Override
    public String getModuleName() {
        return "personalInfoListModule";
    }

    @Override
    public String getVersion() {
        return "1.0.9";
    }

    @Override
    public String extendFunc(String extendCode, String funcName, String params, Object... objects) {
        JSONObject result = null;
        try {
            // The input JSON is reused as the response: {"methodId":"x"} comes back with its own
            // fields plus the NO_EXIST_METHOD code.
            result = new JSONObject(params);
            String methodId = result.optString("methodId");
            if ("uploadPersonalInfoEventDirectly".equalsIgnoreCase(methodId)) {
                ClientLogReporter.reportDirectly(params);
                PILConstant.PILExtendCode.formatResult(result, PILConstant.PILExtendCode.SUCCESS);
            } else {
                PILConstant.PILExtendCode.formatResult(result, PILConstant.PILExtendCode.NO_EXIST_METHOD);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // result is still null only when params itself failed to parse, so a fresh object
            // carries UNKNOWN_ERROR.
            if(result == null){
                result = new JSONObject();
            }
            PILConstant.PILExtendCode.formatResult(result, PILConstant.PILExtendCode.UNKNOWN_ERROR);
        }
        return result == null ?"unknow" : result.toString();
    }

    private void readLibraryConfig(){
        InputStream is = null;
        String configName = "ntunisdk_config";
        AssetManager am = context.getAssets();
        String content = null;
        try {
            is = am.open(configName, AssetManager.ACCESS_BUFFER);
        } catch (Exception e) {
            LogModule.i(TAG, "fail to read ntunisdk_config, try ntunisdk.cfg");
        }
        try {
            // This is reached with is null when opening ntunisdk_config threw; a failure here goes
            // to the IOException handler.
            if (is == null) {
                configName = "ntunisdk.cfg";
                is = am.open(configName, AssetManager.ACCESS_BUFFER);
            }
            if (is == null) {
                LogModule.d(TAG, "ntunisdk_config/ntunisdk.cfg null");
                return;
            }
            int size = is.available();
            // An empty asset ends reading early, leaving both PILConstant flags untouched.
            if (size == 0) {
                return;
            }
            byte[] buffer = new byte[size];
            is.read(buffer);
            content = new String(buffer, "UTF-8");
        } catch (IOException e) {
            content = null;
            LogModule.i(TAG, "ntunisdk_config/ntunisdk.cfg config not found");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }

        if (content == null) {
            LogModule.d(TAG, configName + " is null");
            return;
        }
        LogModule.d(TAG, content);
        // Full-width colons or curly quotes only trigger an error log; parsing still goes ahead.
        if (content.contains("：") || content.contains("“") || content.contains("”")) {
            LogModule.e(TAG, configName + "包含中文特殊字符");
        }
        JSONTokener jsonTokener = new JSONTokener(content);
        JSONObject jsonObject = null;
        try {
            jsonObject = (JSONObject) jsonTokener.nextValue();
            // Values are compared as strings, so a missing key defaults to "0", and optString
            // turns a numeric 1 into "1".
            if ("1".equals(jsonObject.optString("EB", "0"))) {
                PILConstant.isOversea = true;
                LogModule.d(TAG, "isOversea:" + PILConstant.isOversea);
            }
            if ("1".equals(jsonObject.optString("DISABLE_PIL_REPORT", "0"))) {
                PILConstant.isReport = false;
                LogModule.d(TAG, "isReport:" + PILConstant.isReport);
            }
        } catch (JSONException e) {
            LogModule.i(TAG, "ntunisdk_config/ntunisdk.cfg config parse to json error");
        }
    }

}
