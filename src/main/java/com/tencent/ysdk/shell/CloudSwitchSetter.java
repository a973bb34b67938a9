/*
 * Writes one named boolean switch straight into the CloudManager singleton's switch store.
 */
package com.tencent.ysdk.shell;

public class CloudSwitchSetter {
    
    public static void setCloudSwitch(String switchName, boolean value) {
        CloudManager cloudManager = CloudManager.getInstance();
        cloudManager.switchStore.setSwitch(switchName, value);
    }
}
