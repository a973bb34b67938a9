/*
 * Checks that the bridges in this build answer the engine without any real platform service behind
 * them. After a launch, each bridge is driven once and the exact sequence of engine calls is
 * compared, in call order. The remaining bridges are then checked by their return values.
 */
package net.galderex.wot.blitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.dava.engine.DavaActivity;

import net.galderex.wot.blitz.advertising.AdvertisingProviderFactory;
import net.galderex.wot.blitz.advertising.CMPProviderImpl;
import net.galderex.wot.blitz.advertising.IronSourceProviderImpl;
import net.galderex.wot.blitz.agesignals.AgeRangeBridgeFactory;
import net.galderex.wot.blitz.appsflyer.AppsFlyerBridgeFactory;
import net.galderex.wot.blitz.common.AgeRangeBridge;
import net.galderex.wot.blitz.common.CMPProvider;
import net.galderex.wot.blitz.common.GoogleAccount;
import net.galderex.wot.blitz.common.GoogleInAppPurchasesBridge;
import net.galderex.wot.blitz.facebook.FacebookBridgeImpl;
import net.galderex.wot.blitz.googleinapppurchases.GoogleInAppPurchasesBridgeFactory;
import net.galderex.wot.blitz.googleplayservices.AnalyticsBridgeStub;
import net.galderex.wot.blitz.googleplayservices.GooglePlayServicesBridgeFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChinaBridgesTest
{
    @Test
    public void bridgesAnswerTheEngine()
    {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("game://invite/42"));
        // The launch intent's data URI is what the Facebook bridge later hands back as its target
        // URL.
        Robolectric.buildActivity(WotBlitz.class, launch).setup();
        // Clearing here drops the launch-time lines, so the engine list below starts with the
        // Facebook calls.
        ShadowLog.clear();
        DavaActivity activity = DavaActivity.instance();

        FacebookBridgeImpl facebook = new FacebookBridgeImpl();
        facebook.login();
        facebook.requestPublishPermissions();
        Uri[] target = new Uri[1];
        // A one-slot array lets the lambda store the URL, since a captured local must be
        // effectively final.
        facebook.fetchTargetUrl((url, appLink) -> target[0] = url);
        assertEquals(Uri.parse("game://invite/42"), target[0]);

        // Sign-in and sign-out each report an exception with code 13 rather than changing the
        // account.
        GoogleAccount google = GooglePlayServicesBridgeFactory.createAccount(activity);
        google.signIn();
        google.signOut();
        assertFalse(GooglePlayServicesBridgeFactory.createGameServices(activity).isAvailable());
        assertTrue(GooglePlayServicesBridgeFactory.createAnalyticsBridge(activity) instanceof AnalyticsBridgeStub);
        assertFalse(GooglePlayServicesBridgeFactory.createGoogleAdvertisingIdProvider(activity).isLimitAdTrackingEnabled());

        // The purchase reports empty product and order ids with the Unknown error text. The
        // consume echoes the product and the token but not the order id.
        GoogleInAppPurchasesBridge iap = GoogleInAppPurchasesBridgeFactory.createGoogleInAppPurchasesBridge(activity);
        iap.fetchItems(new String[] {"gold"});
        iap.purchaseItem("gold", "payload");
        iap.consumeItem("gold", "order-1", "token-1");

        // The age range answer carries unavailable, -1 in both numeric slots and a reason text.
        AgeRangeBridge ageRange = AgeRangeBridgeFactory.createAgeRangeBridge(activity);
        assertFalse(ageRange.isAvailable());
        ageRange.requestAgeRange();

        assertEquals(Arrays.asList("FacebookBridgeImpl.nativePerformNextStep(2, null)", "FacebookBridgeImpl.nativePerformNextStep(2, null)",
                "GoogleAccountStub.onSignInException(13)", "GoogleAccountStub.onSignOutException(13)",
                "GoogleInAppPurchasesBridgeImpl.onItemsFetchedWithError()",
                "GoogleInAppPurchasesBridgeImpl.onPurchasingFinished(, , 0, 0, Unknown error)",
                "GoogleInAppPurchasesBridgeImpl.onConsumeFinished(gold, token-1, 0)",
                "AgeRangeBridgeImpl.nativeOnAgeRangeResponse(unavailable, -1, -1, null, false, 0, age signals are not included in this build)"),
                EngineLog.engine());

        // These calls come after the engine list assertion, so they are judged by their return
        // values only.
        assertEquals("", AppsFlyerBridgeFactory.createAppsFlyerBridge(activity).getAppsFlyerId());
        CMPProvider cmp = new CMPProviderImpl();
        cmp.presentPrivacyOptionsIfRequired(1, 7L);
        assertEquals(0, cmp.getCMPConsentStatus());
        assertNull(cmp.getStringValueForKey("IABTCF_TCString"));
        assertFalse(new IronSourceProviderImpl().isSupported());
        assertFalse(AdvertisingProviderFactory.createLevelPlayProvider(activity, new CrashlyticsReporterImpl()).isVideoAdAvailable());
    }
}
