/*
 * Sends customer-service requests to the SDK returned by SdkMgr.getInst(). Each method builds a
 * small JSON object whose methodId names the SDK operation, adds any argument, and passes the
 * object's string form to ntExtendFunc. Init and Terminate return without doing anything when no
 * SDK instance exists. A JSONException from building a request is caught and logged.
 */
package net.galderex.wot.blitz.ntunisdk;

import android.util.Log;

import com.dava.engine.DavaLog;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkMgr;

import net.galderex.wot.blitz.common.CustomerServiceSDKBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceSDKBridgeImpl implements CustomerServiceSDKBridge
{
    /**
     * Implemented in native code through JNI, so their bodies live outside Java.
     */
    static native void onInvalidToken();
    static native void onWindowClose();
    
    public CustomerServiceSDKBridgeImpl()
    {
        DavaLog.d("CustomerSDK", "CustomerServiceSDKBridgeImpl::CustomerServiceSDKBridgeImpl");
    }

    public void Init(final String roleId)
    {   
        DavaLog.d("CustomerSDK", "CustomerServiceSDKBridgeImpl::Init: " + roleId);

        // A null roleId leaves the roleId key out, because org.json removes a key that is put with
        // a null value.
        JSONObject extendObj = new JSONObject();
        try {
            extendObj.put("methodId", "ntSetRoleId");
            extendObj.put("roleId", roleId);
            
            GamerInterface curSdkInstance = SdkMgr.getInst();
            // The instance is looked up after the JSON is built. If it is null, the request is
            // dropped without logging, so Init has no effect before the SDK exists.
            if (curSdkInstance == null) {
                return;
            }
            // For roleId "42", the SDK receives a JSON string with methodId ntSetRoleId and roleId
            // "42".
            curSdkInstance.ntExtendFunc(extendObj.toString());
        } catch(JSONException e) {
            Log.e("CustomerService", "Error on Customer Service Init.", e);
        }
    }

    public void Terminate()
    {   
        DavaLog.d("CustomerSDK", "CustomerServiceSDKBridgeImpl::Terminate:");
        
        JSONObject extendObj = new JSONObject();
        try {
            extendObj.put("methodId", "ntDestroy");
            
            GamerInterface curSdkInstance = SdkMgr.getInst();
            if (curSdkInstance == null) {
                return;
            }
            curSdkInstance.ntExtendFunc(extendObj.toString());
        } catch(JSONException e) {
            Log.e("CustomerService", "Error on Customer Service Terminate.", e);
        }
    }        

    public void showHomePage()
    {
        DavaLog.d("CustomerSDK", "CustomerServiceSDKBridgeImpl::showHomePage New");
        JSONObject extendObj = new JSONObject();
        try {
            extendObj.put("methodId", "ntOpenGMPage");
            // Requires SdkMgr.getInst() to return an instance, because the result is dereferenced
            // here directly.
            SdkMgr.getInst().ntExtendFunc(extendObj.toString());
        } catch(JSONException e) {
            Log.e("CustomerService", "Error on show homepage.", e);
        }
    }
        
    public void setToken(String token)
    {
        DavaLog.d("CustomerSDK", "CustomerServiceSDKBridgeImpl::setToken");
        JSONObject extendObj = new JSONObject();
        try {
            extendObj.put("methodId", "ntSetGenTokenResponse");
            // The token string is passed unchanged as the response field.
            extendObj.put("response", token);
            SdkMgr.getInst().ntExtendFunc(extendObj.toString());
        } catch(JSONException e) {
            Log.e("CustomerService", "Error on set token.", e);
        }
    }        
    
    
};
