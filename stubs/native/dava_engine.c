/*
 * Stand-in for the DAVA engine's native side (the engine is a host program and is not rebuilt
 * here). It implements every `native` method that the Java bridges declare; each one reports its
 * class, method and arguments to the log through com.dava.engine.DavaLog, tag "DavaEngine",
 * as "Class.method(arg1, arg2)".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define MSG_SIZE 8192

static void report(JNIEnv *env, const char *format, ...)
{
    char msg[MSG_SIZE];
    va_list args;
    va_start(args, format);
    vsnprintf(msg, sizeof msg, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "com/dava/engine/DavaLog");
    if (log == NULL)
        return;
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)V");
    jstring tag = (*env)->NewStringUTF(env, "DavaEngine");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticVoidMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string (or "null") into out. */
static const char *str(JNIEnv *env, jstring s, char *out, size_t size)
{
    if (s == NULL)
    {
        snprintf(out, size, "null");
        return out;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return out;
}

static const char *flag(jboolean b)
{
    return b ? "true" : "false";
}

#define JAVA(cls, method) JNICALL Java_net_galderex_wot_blitz_##cls##_##method

/* AccountImpl */
#define ACCOUNT(method) JAVA(ntunisdk_AccountImpl, method)

JNIEXPORT void ACCOUNT(onInitializationComplete)(JNIEnv *env, jclass c)
{ report(env, "AccountImpl.onInitializationComplete()"); }

JNIEXPORT void ACCOUNT(onLoginProcess)(JNIEnv *env, jclass c, jboolean isOpen)
{ report(env, "AccountImpl.onLoginProcess(%s)", flag(isOpen)); }

JNIEXPORT void ACCOUNT(onNewMessagesUpdated)(JNIEnv *env, jclass c, jboolean result)
{ report(env, "AccountImpl.onNewMessagesUpdated(%s)", flag(result)); }

JNIEXPORT void ACCOUNT(onExitViewDone)(JNIEnv *env, jclass c, jint retCode)
{ report(env, "AccountImpl.onExitViewDone(%d)", retCode); }

JNIEXPORT void ACCOUNT(onLoginDone)(JNIEnv *env, jclass c, jint retCode)
{ report(env, "AccountImpl.onLoginDone(%d)", retCode); }

JNIEXPORT void ACCOUNT(onLogoutDone)(JNIEnv *env, jclass c, jint retCode)
{ report(env, "AccountImpl.onLogoutDone(%d)", retCode); }

JNIEXPORT void ACCOUNT(onGuestBindDone)(JNIEnv *env, jclass c, jint retCode)
{ report(env, "AccountImpl.onGuestBindDone(%d)", retCode); }

JNIEXPORT void ACCOUNT(onAnnouncementsClosed)(JNIEnv *env, jclass c)
{ report(env, "AccountImpl.onAnnouncementsClosed()"); }

JNIEXPORT void ACCOUNT(onAccountSwitched)(JNIEnv *env, jclass c, jstring oldSdkUid, jstring newSdkUid)
{
    char a[MSG_SIZE / 4], b[MSG_SIZE / 4];
    report(env, "AccountImpl.onAccountSwitched(%s, %s)", str(env, oldSdkUid, a, sizeof a), str(env, newSdkUid, b, sizeof b));
}

JNIEXPORT void ACCOUNT(onSessionOpened)(JNIEnv *env, jclass c, jstring sdkUid)
{
    char a[MSG_SIZE / 2];
    report(env, "AccountImpl.onSessionOpened(%s)", str(env, sdkUid, a, sizeof a));
}

JNIEXPORT void ACCOUNT(onSessionClosed)(JNIEnv *env, jclass c)
{ report(env, "AccountImpl.onSessionClosed()"); }

JNIEXPORT void ACCOUNT(onSessionExpired)(JNIEnv *env, jclass c)
{ report(env, "AccountImpl.onSessionExpired()"); }

JNIEXPORT void ACCOUNT(onAuthenticationComplete)(JNIEnv *env, jclass c, jboolean verified)
{ report(env, "AccountImpl.onAuthenticationComplete(%s)", flag(verified)); }

JNIEXPORT void ACCOUNT(onProtocolFinishCallback)(JNIEnv *env, jclass c, jint state)
{ report(env, "AccountImpl.onProtocolFinishCallback(%d)", state); }

JNIEXPORT void ACCOUNT(onAasTimeoutReachedCallback)(JNIEnv *env, jclass c)
{ report(env, "AccountImpl.onAasTimeoutReachedCallback()"); }

JNIEXPORT void ACCOUNT(onAasTimeleftCallback)(JNIEnv *env, jclass c, jboolean needAas, jint timeleftSeconds)
{ report(env, "AccountImpl.onAasTimeleftCallback(%s, %d)", flag(needAas), timeleftSeconds); }

/* CustomerServiceSDKBridgeImpl */
JNIEXPORT void JAVA(ntunisdk_CustomerServiceSDKBridgeImpl, onInvalidToken)(JNIEnv *env, jclass c)
{ report(env, "CustomerServiceSDKBridgeImpl.onInvalidToken()"); }

JNIEXPORT void JAVA(ntunisdk_CustomerServiceSDKBridgeImpl, onWindowClose)(JNIEnv *env, jclass c)
{ report(env, "CustomerServiceSDKBridgeImpl.onWindowClose()"); }

/* InAppPurchasesImpl */
JNIEXPORT void JAVA(ntunisdk_InAppPurchasesImpl, onOrderCheckDone)(JNIEnv *env, jobject o,
        jstring orderId, jstring productId, jint orderStatus, jstring failReason)
{
    char a[MSG_SIZE / 4], b[MSG_SIZE / 4], r[MSG_SIZE / 4];
    report(env, "InAppPurchasesImpl.onOrderCheckDone(%s, %s, %d, %s)", str(env, orderId, a, sizeof a),
           str(env, productId, b, sizeof b), orderStatus, str(env, failReason, r, sizeof r));
}

/* SocialNetworkSharingImpl */
JNIEXPORT void JAVA(ntunisdk_SocialNetworkSharingImpl, onSharingDone)(JNIEnv *env, jobject o, jboolean success)
{ report(env, "SocialNetworkSharingImpl.onSharingDone(%s)", flag(success)); }

JNIEXPORT void JAVA(ntunisdk_SocialNetworkSharingImpl, onResume)(JNIEnv *env, jobject o)
{ report(env, "SocialNetworkSharingImpl.onResume()"); }

/* FacebookBridgeImpl */
JNIEXPORT void JAVA(facebook_FacebookBridgeImpl, nativePerformNextStep)(JNIEnv *env, jclass c, jint code, jstring token)
{
    char a[MSG_SIZE / 2];
    report(env, "FacebookBridgeImpl.nativePerformNextStep(%d, %s)", code, str(env, token, a, sizeof a));
}

/* GoogleInAppPurchasesBridgeImpl */
#define GOOGLE_IAP(method) JAVA(googleinapppurchases_GoogleInAppPurchasesBridgeImpl, method)

JNIEXPORT void GOOGLE_IAP(onShopInitialized)(JNIEnv *env, jobject o)
{ report(env, "GoogleInAppPurchasesBridgeImpl.onShopInitialized()"); }

JNIEXPORT void GOOGLE_IAP(onPurchasingFinished)(JNIEnv *env, jobject o, jstring itemId, jstring purchaseToken,
        jint state, jint responseCode, jstring errorMessage)
{
    char a[MSG_SIZE / 4], b[MSG_SIZE / 4], e[MSG_SIZE / 4];
    report(env, "GoogleInAppPurchasesBridgeImpl.onPurchasingFinished(%s, %s, %d, %d, %s)", str(env, itemId, a, sizeof a),
           str(env, purchaseToken, b, sizeof b), state, responseCode, str(env, errorMessage, e, sizeof e));
}

JNIEXPORT void GOOGLE_IAP(onConsumeFinished)(JNIEnv *env, jobject o, jstring itemId, jstring purchaseToken, jint responseCode)
{
    char a[MSG_SIZE / 4], b[MSG_SIZE / 4];
    report(env, "GoogleInAppPurchasesBridgeImpl.onConsumeFinished(%s, %s, %d)", str(env, itemId, a, sizeof a),
           str(env, purchaseToken, b, sizeof b), responseCode);
}

JNIEXPORT void GOOGLE_IAP(onItemsFetched)(JNIEnv *env, jobject o, jobjectArray items)
{
    char list[MSG_SIZE / 2] = "", item[MSG_SIZE / 4];
    jsize count = items == NULL ? 0 : (*env)->GetArrayLength(env, items);
    for (jsize i = 0; i < count; ++i)
    {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, items, i);
        if (i > 0)
            strncat(list, ", ", sizeof list - strlen(list) - 1);
        strncat(list, str(env, s, item, sizeof item), sizeof list - strlen(list) - 1);
        (*env)->DeleteLocalRef(env, s);
    }
    report(env, "GoogleInAppPurchasesBridgeImpl.onItemsFetched([%s])", list);
}

JNIEXPORT void GOOGLE_IAP(onItemsFetchedWithError)(JNIEnv *env, jobject o, jstring errorDescription)
{
    char a[MSG_SIZE / 2];
    report(env, "GoogleInAppPurchasesBridgeImpl.onItemsFetchedWithError(%s)", str(env, errorDescription, a, sizeof a));
}

/* AgeRangeBridgeImpl */
JNIEXPORT void JAVA(agesignals_AgeRangeBridgeImpl, nativeOnAgeRangeResponse)(JNIEnv *env, jclass c, jstring status,
        jint ageLower, jint ageUpper, jstring userStatus, jboolean installId, jint errorCode, jstring errorMessage)
{
    char a[MSG_SIZE / 4], u[MSG_SIZE / 4], e[MSG_SIZE / 4];
    report(env, "AgeRangeBridgeImpl.nativeOnAgeRangeResponse(%s, %d, %d, %s, %s, %d, %s)", str(env, status, a, sizeof a),
           ageLower, ageUpper, str(env, userStatus, u, sizeof u), flag(installId), errorCode,
           str(env, errorMessage, e, sizeof e));
}

/* GoogleAccountStub */
#define GOOGLE_ACCOUNT(method) JAVA(googleplayservices_GoogleAccountStub, method)

JNIEXPORT void GOOGLE_ACCOUNT(onSignInSucceed)(JNIEnv *env, jclass c)
{ report(env, "GoogleAccountStub.onSignInSucceed()"); }

JNIEXPORT void GOOGLE_ACCOUNT(onSignInException)(JNIEnv *env, jclass c, jint errorCode)
{ report(env, "GoogleAccountStub.onSignInException(%d)", errorCode); }

JNIEXPORT void GOOGLE_ACCOUNT(onSignOutSucceed)(JNIEnv *env, jclass c)
{ report(env, "GoogleAccountStub.onSignOutSucceed()"); }

JNIEXPORT void GOOGLE_ACCOUNT(onSignOutException)(JNIEnv *env, jclass c, jint errorCode)
{ report(env, "GoogleAccountStub.onSignOutException(%d)", errorCode); }
