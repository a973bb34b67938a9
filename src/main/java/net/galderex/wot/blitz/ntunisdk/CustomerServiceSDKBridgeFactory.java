/*
 * Builds the customer service bridge, returning a new CustomerServiceSDKBridgeImpl on each call
 * whatever activity is passed in.
 */
package net.galderex.wot.blitz.ntunisdk;

import com.dava.engine.DavaActivity;

import net.galderex.wot.blitz.common.CustomerServiceSDKBridge;

public class CustomerServiceSDKBridgeFactory {

    public static CustomerServiceSDKBridge createCustomerServiceSDKBridge(DavaActivity davaActivity) {
        return new CustomerServiceSDKBridgeImpl();
    }
}
