/*
 * Reports Facebook features as unavailable to the native engine. Each request that expects an
 * answer (login, session creation, user info, publish permissions) answers at once through the
 * native callback with a failed result code and a null token. Queries return false or empty
 * strings, and logout, permission refresh and the event-logging calls do nothing. The only method
 * that reads real data is fetchTargetUrl: it takes the launch intent of the current engine
 * activity and gives its data URI to the caller's callback. Each answer reaches native code before
 * the request method returns, because the callback is called directly on the caller's thread.
 */
package net.galderex.wot.blitz.facebook;

import android.content.Intent;
import android.net.Uri;

import com.dava.engine.DavaActivity;

import net.galderex.wot.blitz.common.FacebookBridge;

public class FacebookBridgeImpl implements FacebookBridge
{
    /**
     * Converts the enum to its integer value because the native side takes a plain int rather than
     * the Java enum.
     */
    private static void performNextStep(FacebookResultCode facebookResultCode, String token)
    {
        nativePerformNextStep(facebookResultCode.getValue(), token);
    }

    @Override
    public void login()
    {
        performNextStep(FacebookResultCode.FacebookResultCode_FAILED, null);
    }

    @Override
    public void createSession()
    {
        performNextStep(FacebookResultCode.FacebookResultCode_FAILED, null);
    }

    public boolean isAvailable()
    {
        return false;
    }

    @Override
    public boolean isLoggedIn()
    {
        return false;
    }

    @Override
    public void logout()
    {

    }

    @Override
    public void requestUserInfo()
    {
        performNextStep(FacebookResultCode.FacebookResultCode_FAILED, null);
    }

    @Override
    public void requestPublishPermissions()
    {
        performNextStep(FacebookResultCode.FacebookResultCode_FAILED, null);
    }

    @Override
    public void refreshPermissions()
    {

    }

    @Override
    public boolean hasPublishPermissions()
    {
        return false;
    }

    @Override
    public String getAccessToken()
    {
        return "";
    }

    @Override
    public String getAuthenticationToken()
    {
        return "";
    }

    @Override
    public void logAppActivation()
    {

    }

    @Override
    public void logAppDeactivation()
    {

    }

    @Override
    public void logCompletedTutorialEventEvent()
    {

    }

    @Override
    public void logAchievedLevelEvent(int level)
    {

    }

    @Override
    public void logAppEvent(String eventName)
    {

    }

    @Override
    public void logAppEvent(String eventName, String properties)
    {

    }

    @Override
    public void logPurchase(float amount, String currencyCode)
    {

    }

    @Override
    public void setUserId(String userId)
    {

    }

    public void fetchTargetUrl(TargetUrlCallback callback)
    {
        DavaActivity davaActivity = DavaActivity.instance();
        Intent intent = davaActivity.getIntent();
        Uri targetUrl = intent.getData();
        // The URI is null when the launching intent carried no data, and it is passed on unchanged
        // with false as the second argument.
        callback.onTargetUrlFetched(targetUrl, false);
    }

    private static native void nativePerformNextStep(int facebookResultCode, String token);
}
