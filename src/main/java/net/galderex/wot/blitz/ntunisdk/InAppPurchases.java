/*
 * Contract for in-app purchases: getProductList returns the catalog as a string, and checkOrder
 * starts a purchase for a product. CheckStatus holds the int result codes, from 0 (OK) to 8
 * (PAYMENT_BANNED).
 */
package net.galderex.wot.blitz.ntunisdk;

import androidx.annotation.Keep;

@Keep
public interface InAppPurchases {

    String getProductList();
    void checkOrder(int hostId, String uid, String extInfo, String  orderDesc, String productId);

    public final class CheckStatus {
        public static final int OK = 0;
        public static final int WRONG_PRODUCT_ID = 1;
        public static final int WRONG_ORDER_ID = 2;
        public static final int INVALID_CURRENCY = 3;
        public static final int UNKNOWN_ERROR = 4;
        public static final int USER_CANCELED = 5;
        public static final int CHECKING = 6;
        public static final int WAITING = 7;
        public static final int PAYMENT_BANNED = 8;
    }
}
