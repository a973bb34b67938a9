/*
 * Bridges SdkMgr purchases to native code. checkOrder sets user and channel properties on SdkMgr
 * and submits a one-unit CNY order. When orderCheckDone arrives, the order status is mapped to a
 * CheckStatus code and passed to native onOrderCheckDone. getProductList turns the SDK product
 * table into a JSON array string with a CNY-formatted price.
 */
package net.galderex.wot.blitz.ntunisdk;

import com.dava.engine.DavaLog;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchasesImpl implements InAppPurchases, OnOrderCheckListener {

    private static final int JF_CODE_ACCESS_DENIED = 430;
    private static final int JF_SUB_CODE_IN_CHANNEL_BLACKLIST = 4;

    // Maps the SDK order status to a CheckStatus value
    private int getOrderStatus(OrderInfo order) {
        // The pair of jf code 430 and sub-code 4 is checked before the switch and overrides
        // whatever status the order has.
        if (order.getJfCode() == JF_CODE_ACCESS_DENIED &&
            order.getJfSubCode() == JF_SUB_CODE_IN_CHANNEL_BLACKLIST) {
            return CheckStatus.PAYMENT_BANNED;
        }
   
        // Example: status 5 gives OK, 11 gives USER_CANCELED, and any value not listed, such as 3
        // or 6, gives UNKNOWN_ERROR.
        switch (order.getOrderStatus()) {
            case 0:
            case 1:
            case 4:
                return InAppPurchases.CheckStatus.CHECKING;

            case 2:
            case 5:
            case 10:
                return InAppPurchases.CheckStatus.OK;

            case 7:
                return InAppPurchases.CheckStatus.WRONG_PRODUCT_ID;

            case 8:
                return InAppPurchases.CheckStatus.WRONG_ORDER_ID;

            case 9:
                return InAppPurchases.CheckStatus.INVALID_CURRENCY;

            case 11:
                return InAppPurchases.CheckStatus.USER_CANCELED;

            default:
                return InAppPurchases.CheckStatus.UNKNOWN_ERROR;
        }
    }

    @Override
    public void orderCheckDone(OrderInfo order) {
        DavaLog.d("DAVA", "NetEase orderCheckDone " + order.getOrderStatus());
        // Only the status is translated; id, product and error reason pass through unchanged.
        onOrderCheckDone(order.getOrderId(),
                         order.getProductId(),
                         getOrderStatus(order),
                         order.getOrderErrReason());
    }

    @Override
    public void orderConsumeDone(OrderInfo order) {
    }

    /**
     * This method is implemented natively and must be bound before the first order result arrives,
     * or the call throws UnsatisfiedLinkError.
     */
    private native void onOrderCheckDone(String orderId,  String productId, int orderStatus, String failReason);

    @Override
    public String getProductList() {

        // The array follows the Hashtable's iteration order, which is unspecified.
        Hashtable<String, OrderInfo.ProductInfo> productList = OrderInfo.getProductList();

        DavaLog.d("DAVA", "NetEase begin product list");

        JSONArray productArray = new JSONArray();
        for (Map.Entry<String, OrderInfo.ProductInfo> entry : productList.entrySet()) {
            JSONObject product = new JSONObject();
            // JSONObject.put throws for a NaN or infinite price; the catch skips only that product
            // and the loop goes on.
            try {
                OrderInfo.ProductInfo info = entry.getValue();
                DavaLog.d("DAVA", "NetEase product " + info.productName);
                product.put("name", info.productName);
                product.put("id", info.productId);
                product.put("price", info.productPrice);
                product.put("formattedPrice", formatPrice(info.productPrice, "CNY"));

                productArray.put(product);
            } catch (JSONException e) {
                DavaLog.d("DAVA", "NetEase failed to build product list");
                e.printStackTrace();
            }
        }

        DavaLog.d("DAVA", "NetEase product list json: " + productArray.toString());

        return productArray.toString();
    }

    @Override
    public void checkOrder(int hostId, String uid, String extInfo,
                           String  orderDesc, String productId) {
        // These are global SdkMgr properties, so each call overwrites the previous order's values.
        SdkMgr.getInst().setPropInt("USERINFO_HOSTID", hostId);
        SdkMgr.getInst().setUserInfo("USERINFO_UID", uid);

        SdkMgr.getInst().setPropStr("UNISDK_EXT_INFO", extInfo);
        SdkMgr.getInst().setPropInt("myapp_rate", 1);

        // GAME_MONEY is set only for this channel; for other channels it keeps whatever value was
        // set before.
        if( SdkMgr.getInst().getAppChannel().equals( "bilibili_sdk" ) ){
            int gameMoneyProp =  getGameMoneyPropByProductId( productId ) ;
            SdkMgr.getInst().setPropInt("GAME_MONEY", gameMoneyProp);
        }

        OrderInfo info = new OrderInfo(productId);
        info.setCount(1);
        info.setOrderDesc(orderDesc);
        info.setOrderCurrency("CNY");

        SdkMgr.getInst().ntCheckOrder(info);
    }

    /**
     * Looks up a fixed amount by exact product id; for example, ma67.cbt.negold128 gives 6500, and
     * any other id gives 1. A null productId throws NullPointerException.
     */
    private static int getGameMoneyPropByProductId(String productId){
        if ( productId.equals("ma67.cbt.negold648") ) {
            return 37500;
        }else if ( productId.equals("ma67.cbt.negold328") ) {
            return 17000;
        }else if ( productId.equals("ma67.cbt.negold128") ) {
            return 6500;
        }else if ( productId.equals("ma67.cbt.negold68") ) {
            return 3200;
        }else if ( productId.equals("ma67.cbt.negold30") ) {
            return 1200;
        }else {
            return 1;
        }
    }

    /**
     * Formats with the default-locale currency formatter, capped at the currency's own fraction
     * digits (2 for CNY), so 12.5 shows as 12.50 with a locale-dependent symbol. An unknown code
     * makes Currency.getInstance throw IllegalArgumentException.
     */
    private static String formatPrice(double price, String cur) {
        Currency currency = Currency.getInstance(cur);
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        return format.format(price);
    }
}
