/*
 * Contract for an SDK bridge: init receives the activity and a completion listener, getters expose
 * the purchase, account, sharing and customer-service helpers, and a boolean query identifies the
 * implementation.
 */
package net.galderex.wot.blitz.ntunisdk;

import com.dava.engine.DavaActivity;

import net.galderex.wot.blitz.common.CustomerServiceSDKBridge;

public interface Bridge {
    public void init(DavaActivity activity, InitializationListener initializationListener);
    public InAppPurchases getInAppPurchases();
    public Account getAccount();
    public SocialNetworkSharing getSocialNetworkSharing();
    public CustomerServiceSDKBridge getCustomerService();
    public boolean isNetease();
}
