// Stand-in for the NetEase UniSDK core (a sign-in and billing service, not rebuilt here):
// an order, and the product table read from the channel config.
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class OrderInfo {
    public static class ProductInfo {
        public String productId;
        public String productName;
        public float productPrice;

        public ProductInfo(String productId, String productName, float productPrice) {
            this.productId = productId;
            this.productName = productName;
            this.productPrice = productPrice;
        }
    }

    private static final Hashtable<String, ProductInfo> products = new Hashtable<>();

    private String productId;
    private String productName;
    private float productCurrentPrice;
    private int count = 1;
    private String orderDesc;
    private String orderCurrency;
    private String orderId;
    private int orderStatus = 0;
    private String orderErrReason = "";
    private int jfCode = 0;
    private int jfSubCode = 0;
    private String orderEtc = "";
    private String signature = "";
    private Map<String, String> sdkPids = new HashMap<>();

    public OrderInfo(String productId) {
        this.productId = productId;
    }

    public static Hashtable<String, ProductInfo> getProductList() {
        return products;
    }

    public String getProductId() { return productId; }

    public String getProductName() { return productName; }

    public void setProductName(String productName) { this.productName = productName; }

    public float getProductCurrentPrice() { return productCurrentPrice; }

    public void setProductCurrentPrice(float price) { productCurrentPrice = price; }

    public int getCount() { return count; }

    public void setCount(int count) { this.count = count; }

    public void setOrderDesc(String orderDesc) { this.orderDesc = orderDesc; }

    public void setOrderCurrency(String orderCurrency) { this.orderCurrency = orderCurrency; }

    public String getOrderId() { return orderId; }

    public void setOrderId(String orderId) { this.orderId = orderId; }

    public int getOrderStatus() { return orderStatus; }

    public void setOrderStatus(int orderStatus) { this.orderStatus = orderStatus; }

    public String getOrderErrReason() { return orderErrReason; }

    public void setOrderErrReason(String reason) { orderErrReason = reason; }

    public int getJfCode() { return jfCode; }

    public void setJfCode(int jfCode) { this.jfCode = jfCode; }

    public int getJfSubCode() { return jfSubCode; }

    public void setJfSubCode(int jfSubCode) { this.jfSubCode = jfSubCode; }

    public String getOrderEtc() { return orderEtc; }

    public void setOrderEtc(String orderEtc) { this.orderEtc = orderEtc; }

    public String getSignature() { return signature; }

    public Map<String, String> getSdkPids() { return sdkPids; }

    public static JSONObject obj2Json(OrderInfo order) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productId", order.productId);
        json.putOpt("productName", order.productName);
        json.put("productCurrentPrice", (double) order.productCurrentPrice);
        json.put("count", order.count);
        json.putOpt("orderDesc", order.orderDesc);
        json.putOpt("orderCurrency", order.orderCurrency);
        json.putOpt("orderId", order.orderId);
        json.put("orderStatus", order.orderStatus);
        json.put("orderErrReason", order.orderErrReason);
        json.put("jfCode", order.jfCode);
        json.put("jfSubCode", order.jfSubCode);
        json.put("orderEtc", order.orderEtc);
        json.put("signature", order.signature);
        json.put("sdkPids", new JSONObject(order.sdkPids));
        return json;
    }

    public static OrderInfo jsonStr2Obj(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        OrderInfo order = new OrderInfo(o.getString("productId"));
        order.productName = o.optString("productName", null);
        order.productCurrentPrice = (float) o.optDouble("productCurrentPrice", 0);
        order.count = o.optInt("count", 1);
        order.orderDesc = o.optString("orderDesc", null);
        order.orderCurrency = o.optString("orderCurrency", null);
        order.orderId = o.optString("orderId", null);
        order.orderStatus = o.optInt("orderStatus");
        order.orderErrReason = o.optString("orderErrReason");
        order.jfCode = o.optInt("jfCode");
        order.jfSubCode = o.optInt("jfSubCode");
        order.orderEtc = o.optString("orderEtc");
        order.signature = o.optString("signature");
        JSONObject pids = o.optJSONObject("sdkPids");
        for (Iterator<String> keys = pids == null ? null : pids.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            order.sdkPids.put(key, pids.getString(key));
        }
        return order;
    }

    @Override
    public String toString() {
        return "OrderInfo{orderId=" + orderId + ", productId=" + productId + ", count=" + count
                + ", price=" + productCurrentPrice + ", status=" + orderStatus + "}";
    }
}
