/*
 * Answers each purchase-store request at once through native callbacks and reports failure. An
 * item fetch gets an error with an empty description. A purchase gets empty item and token
 * strings, a zero state and response code, and an "Unknown error" message. A consume call echoes
 * the given product id and token with response code zero. isInitialized returns false, and
 * replaying unfinished transactions does nothing.
 */
package net.galderex.wot.blitz.googleinapppurchases;

import net.galderex.wot.blitz.common.GoogleInAppPurchasesBridge;

public class GoogleInAppPurchasesBridgeImpl implements GoogleInAppPurchasesBridge
{
    public boolean isInitialized()
    {
        return false;
    }

    @Override
    public void replayUnfinishedTransactions()
    {

    }

    @Override
    public void fetchItems(String[] productIds)
    {
        onItemsFetchedWithError("");
    }

    @Override
    public void purchaseItem(String productId, String developerPayload)
    {
        onPurchasingFinished("", "", 0, 0, "Unknown error");
    }

    @Override
    public void consumeItem(String productId, String orderId, String purchaseToken)
    {
        onConsumeFinished(productId, purchaseToken, 0);
    }

    native void onShopInitialized();

    native void onPurchasingFinished(String itemId, String purchaseToken, int state, int responseCode, String errorMessage);

    native void onConsumeFinished(String itemId, String purchaseToken, int responseCode);

    native void onItemsFetched(String[] items);

    native void onItemsFetchedWithError(String errorDescription);

}
