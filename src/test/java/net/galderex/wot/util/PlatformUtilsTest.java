/*
 * Robolectric tests of PlatformUtils and StoreInfo against the shadow package manager. They cover
 * opening a URL, sharing replay files through a FileProvider, price formatting, the root and
 * advertising-id checks, and finding the store an app came from. Setup builds a WotBlitz activity,
 * which serves as the context and as the file location for the share test. storeApp installs a
 * fake store package and returns a context that reports that package as its own, so StoreInfo
 * reads that package's activities and permissions.
 */
package net.galderex.wot.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dava.engine.DavaActivity;

import net.galderex.wot.blitz.EngineLog;
import net.galderex.wot.blitz.WotBlitz;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilsTest
{
    private WotBlitz activity;

    @Before
    public void start()
    {
        activity = Robolectric.buildActivity(WotBlitz.class).setup().get();
        ShadowLog.clear();
    }

    @Test
    public void openUrlFallsBackToBrowser()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        PlatformUtils.openUrlInNativeAppOrBrowser("game://news", "https://example.com/news");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/news"), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void shareFilesServesOnlyProviderFiles() throws Exception
    {
        // A file in the app's files dir maps to the provider's replays path. A cache-dir file lies
        // outside the provider and is never written.
        File replay = new File(activity.getFilesDir(), "battle.replay");
        try (FileWriter out = new FileWriter(replay)) { out.write("replay"); }
        File outside = new File(activity.getCacheDir(), "other.replay");

        // Only the file the provider can serve reaches the share intent; the other is logged as
        // not shareable and dropped.
        PlatformUtils.shareFiles(new String[] {replay.getPath(), outside.getPath()});

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Collections.singletonList(Uri.parse("content://net.galderex.wot.blitz.china.fileprovider/replays/battle.replay")), uris);
        assertTrue(EngineLog.of("shareFiles").get(0).startsWith("The selected file can't be shared: " + outside.getPath()));

        // When no file can be shared, no chooser is started at all.
        PlatformUtils.shareFiles(new String[] {outside.getPath()});
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void priceRootAndAdvertisingId()
    {
        // Prices follow the currency's digits: two decimals for USD and none for JPY. A null or
        // unknown currency code gives null.
        assertEquals("$6.00", PlatformUtils.formatPrice(6.0, "USD"));
        assertEquals("¥600", PlatformUtils.formatPrice(600, "JPY"));
        assertNull(PlatformUtils.formatPrice(6.0, null));
        assertNull(PlatformUtils.formatPrice(6.0, "NOT"));
        // In this test environment the device is not rooted, and the advertising id is reported as
        // available but comes back empty.
        assertFalse(PlatformUtils.isRootedDevice());
        assertTrue(PlatformUtils.isAdvertisingIdAvailable());
        assertEquals("", PlatformUtils.getAdvertisingId());
    }

    @Test
    public void storeInfoFromActivitiesThenPermissions()
    {
        // The installer name comes from the package manager. An installer alone does not make a
        // Flexion store, so getFlexionStoreName gives null.
        DavaActivity.instance().getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.xiaomi.market");
        assertEquals("com.xiaomi.market", StoreInfo.getInstallerPackageName(activity));
        assertNull(StoreInfo.getFlexionStoreName(activity));

        // A Flexion SDK activity whose class name has a samsung or onestore segment picks that
        // store, wherever it sits in the activity list. A plain Flexion activity plus the Bazaar
        // pay permission gives Cafe Bazaar, and the INTERNET permission alone gives null.
        assertEquals("Samsung", StoreInfo.getFlexionStoreName(storeApp("samsung", new String[] {"com.flexionmobile.sdk.samsung.Billing"}, null)));
        assertEquals("OneStore", StoreInfo.getFlexionStoreName(storeApp("onestore", new String[] {"com.other.Main", "com.flexionmobile.sdk.onestore.Billing"}, null)));
        assertEquals("Cafe Bazaar", StoreInfo.getFlexionStoreName(storeApp("bazaar", new String[] {"com.flexionmobile.sdk.Billing"},
                new String[] {"com.farsitel.bazaar.permission.PAY_THROUGH_BAZAAR"})));
        assertNull(StoreInfo.getFlexionStoreName(storeApp("none", null, new String[] {"android.permission.INTERNET"})));
    }

    /**
     * Installs a package named store.<name> with the given activities and requested permissions,
     * either of which may be null. It returns a context wrapping the activity whose getPackageName
     * reports that package, so StoreInfo inspects it instead of the game.
     */
    private Context storeApp(final String name, String[] activities, String[] permissions)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = "store." + name;
        if (activities != null)
        {
            info.activities = new ActivityInfo[activities.length];
            for (int i = 0; i < activities.length; ++i)
            {
                info.activities[i] = new ActivityInfo();
                info.activities[i].name = activities[i];
                info.activities[i].packageName = info.packageName;
            }
        }
        // Permissions are set as given, null included, while activities stay unset when the array
        // is null.
        info.requestedPermissions = permissions;
        shadowOf(activity.getPackageManager()).installPackage(info);
        return new ContextWrapper(activity)
        {
            @Override
            public String getPackageName()
            {
                return "store." + name;
            }
        };
    }
}
