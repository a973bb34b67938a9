/*
 * Robolectric tests of in-app purchases through YSDKApi. They cover the product list, the recharge
 * and buy-goods paths, the caching of unpaid orders in SharedPreferences with their redelivery
 * after login, and the mapping of order status to the code passed to the engine's
 * onOrderCheckDone. Setup logs the user out, queues no user and makes payments answer unpaid, so
 * each checkOrder runs with no one logged in unless a test logs in or switches payments to paid.
 * Results are read from the last engine call, the YSDK and SdkMyApp logs, and the order cache file
 * named by SdkMyApp.FILE_NAME.
 */
package net.galderex.wot.blitz.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dava.engine.DavaActivity;
import com.netease.ntunisdk.SdkMyApp;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.user.UserLoginRet;

import net.galderex.wot.blitz.EngineLog;
import net.galderex.wot.blitz.WotBlitz;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest
{
    /**
     * A new bridge, taken from the activity built in start for each test.
     */
    private InAppPurchases purchases;

    @Before
    public void start()
    {
        YSDKApi.logout();
        YSDKApi.setNextUser(null);
        YSDKApi.setPayAnswersPaid(false);
        Robolectric.buildActivity(WotBlitz.class).setup();
        purchases = WotBlitz.getBridge().getInAppPurchases();
        ShadowLog.clear();
    }

    /**
     * The preferences file in which unpaid recharge orders are kept, keyed by order id.
     */
    private static SharedPreferences cachedOrders()
    {
        return DavaActivity.instance().getSharedPreferences(SdkMyApp.FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives the most recent engine call; it fails with an exception when none was recorded.
     */
    private static String lastEngineCall()
    {
        List<String> calls = EngineLog.engine();
        return calls.get(calls.size() - 1);
    }

    @Test
    public void productListHasTheFiveProducts() throws Exception
    {
        // The array has five entries. For the 128-gold product, price is the bare number, while
        // formattedPrice is display text that must contain 128.00.
        JSONArray products = new JSONArray(purchases.getProductList());
        assertEquals(5, products.length());
        for (int i = 0; i < products.length(); ++i)
        {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("id").equals("ma67.cbt.negold128"))
            {
                assertEquals(128, product.getInt("price"));
                assertTrue(product.getString("formattedPrice").contains("128.00"));
                assertEquals("128 Gold", product.getString("name"));
            }
        }
    }

    @Test
    public void rechargeCancelledIsCachedThenRedeliveredAfterLogin()
    {
        // With no login and an unpaid answer, the recharge goes out for zone 1 with a value of 30
        // and the order ends with code 5. The order is cached under its order id, and the host id
        // argument 3 is stored as USERINFO_HOSTID.
        purchases.checkOrder(3, "uid-1", "ext", "30 gold", "ma67.cbt.negold30");

        assertTrue(EngineLog.of("YSDK").get(0).startsWith("recharge zoneId=1 saveValue=30 "));
        String orderId = cachedOrders().getAll().keySet().iterator().next();
        assertEquals("InAppPurchasesImpl.onOrderCheckDone(" + orderId + ", ma67.cbt.negold30, 5, )", lastEngineCall());
        assertEquals(3, SdkMgr.getInst().getPropInt("USERINFO_HOSTID", 0));
        // GAME_MONEY stays unset because APP_CHANNEL is not bilibili_sdk here; see
        // gameMoneyOnlyOnBilibili.
        assertNull(SdkMgr.getInst().getPropStr("GAME_MONEY"));

        ShadowLog.clear();
        // Logging in afterwards redelivers the cached order with code 0 and empties the cache.
        YSDKApi.setNextUser(new UserLoginRet("open-1", "Tanker", 1, "access-1", "pay-1", "pf-1", "pfkey-1"));
        WotBlitz.getBridge().getAccount().startLogin(false);
        assertEquals("InAppPurchasesImpl.onOrderCheckDone(" + orderId + ", ma67.cbt.negold30, 0, )", lastEngineCall());
        assertTrue(cachedOrders().getAll().isEmpty());
    }

    @Test
    public void paidOrderIsOkAndConsumed()
    {
        // With payments answering paid, the order finishes with code 0 at once, and nothing is
        // cached.
        YSDKApi.setPayAnswersPaid(true);
        purchases.checkOrder(1, "uid-1", "ext", "648 gold", "ma67.cbt.negold648");

        assertTrue(EngineLog.of("SdkMyApp").contains("saveValue:648"));
        assertTrue(lastEngineCall().endsWith(", ma67.cbt.negold648, 0, )"));
        assertTrue(cachedOrders().getAll().isEmpty());
    }

    @Test
    public void buyGoodsModeSendsUrlParamsAndCachesNothing()
    {
        // Buy-goods mode, turned on through the SDK properties JSON, sends a goods-token URL of
        // query parameters that includes pay_mode=1 instead of a recharge. The unpaid order ends
        // with code 5 but, unlike a recharge, is not cached.
        WotBlitz.getBridge().getAccount().setSdkProperties("{\"UNISDK_MYAPP_PAY_MODE_BUY_GOODS\": \"1\"}");
        purchases.checkOrder(1, "uid-1", "ext", "68 gold", "ma67.cbt.negold68");

        String buyGoods = EngineLog.of("YSDK").get(0);
        assertTrue(buyGoods, buyGoods.startsWith("buyGoods zoneId=1 goodsTokenUrl=token_id="));
        assertTrue(buyGoods.contains("&pay_mode=1&"));
        assertTrue(lastEngineCall().endsWith(", ma67.cbt.negold68, 5, )"));
        assertTrue(cachedOrders().getAll().isEmpty());
    }

    @Test
    public void malformedEtcAbortsBeforePayment()
    {
        // An OrderInfo whose etc text is not JSON makes SdkMyApp.checkOrder throw before any YSDK
        // call is logged.
        OrderInfo order = new OrderInfo("ma67.cbt.negold30");
        order.setOrderEtc("{not json");
        assertThrows(RuntimeException.class, () -> ((SdkMyApp) SdkMgr.getInst()).checkOrder(order));
        assertTrue(EngineLog.of("YSDK").isEmpty());
    }

    @Test
    public void orderStatusMapping()
    {
        // For status 3 with code 430, the engine code depends on the sub-code: sub-code 4 gives 8,
        // and sub-code 5 gives 4.
        OrderInfo banned = new OrderInfo("ma67.cbt.negold30");
        banned.setOrderId("banned-1");
        banned.setOrderStatus(3);
        banned.setJfCode(430);
        banned.setJfSubCode(4);
        ((SdkBase) SdkMgr.getInst()).checkOrderDone(banned);
        assertEquals("InAppPurchasesImpl.onOrderCheckDone(banned-1, ma67.cbt.negold30, 8, )", lastEngineCall());

        banned.setJfSubCode(5);
        ((SdkBase) SdkMgr.getInst()).checkOrderDone(banned);
        assertEquals("InAppPurchasesImpl.onOrderCheckDone(banned-1, ma67.cbt.negold30, 4, )", lastEngineCall());

        // An unknown product id fails before an order exists: the engine gets code 1, a null order
        // id and the reason as the last argument.
        purchases.checkOrder(1, "uid-1", "ext", "nothing", "ma67.cbt.unknown");
        assertEquals("InAppPurchasesImpl.onOrderCheckDone(null, ma67.cbt.unknown, 1, unknown product ma67.cbt.unknown)", lastEngineCall());
    }

    @Test
    public void gameMoneyOnlyOnBilibili()
    {
        // On the bilibili channel, GAME_MONEY is set for each order: 3200 after the 68-gold
        // product, then 1 after an order for an unknown product.
        SdkMgr.getInst().setPropStr("APP_CHANNEL", "bilibili_sdk");
        purchases.checkOrder(1, "uid-1", "ext", "68 gold", "ma67.cbt.negold68");
        assertEquals(3200, SdkMgr.getInst().getPropInt("GAME_MONEY", 0));
        purchases.checkOrder(1, "uid-1", "ext", "x", "ma67.cbt.unknown");
        assertEquals(1, SdkMgr.getInst().getPropInt("GAME_MONEY", 0));
    }
}
