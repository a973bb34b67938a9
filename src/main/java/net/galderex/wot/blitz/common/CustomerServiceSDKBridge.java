/*
 * Kept customer-service bridge, initialised with a role id and later terminated.
 */
package net.galderex.wot.blitz.common;

import androidx.annotation.Keep;

@Keep
public interface CustomerServiceSDKBridge {
    void Init(String roleId);

    void Terminate();

    void showHomePage();

    void setToken(String token);
}
