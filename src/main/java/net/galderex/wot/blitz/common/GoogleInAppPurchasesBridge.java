package net.galderex.wot.blitz.common;

import androidx.annotation.Keep;

/**
 * Kept so its method names survive shrinking; results reach native code.
 */
@Keep
public interface GoogleInAppPurchasesBridge {
    boolean isInitialized();

    void replayUnfinishedTransactions();

    void fetchItems(String[] productIds);

    void purchaseItem(String productId, String developerPayload);

    void consumeItem(String productId, String orderId, String purchaseToken);
}
