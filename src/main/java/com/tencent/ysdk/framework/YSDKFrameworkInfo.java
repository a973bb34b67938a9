/*
 * Holds SDK build constants and derives an integer host version from the dotted version string.
 */
package com.tencent.ysdk.framework;

public class YSDKFrameworkInfo {
    public static final String YSDK_VERSION = "2.2.2";
    public static final int YSDK_PLUGIN_HOST_VERSION = buildPluginHostVersion();
    public static final boolean IS_TEST_VERSION = false;
    
    private static int buildPluginHostVersion() {
        String[] versionParts = YSDK_VERSION.split("\\.");
        // Any part count other than three yields -1.
        if (versionParts.length != 3) {
            return -1;
        }
        
        int major = Integer.parseInt(versionParts[0]);
        int minor = Integer.parseInt(versionParts[1]);
        int patch = Integer.parseInt(versionParts[2]);
        
        // Weights parts as thousands, hundreds and units: "2.2.2" gives 2000 + 200 + 2 = 2202.
        return major * 1000 + minor * 100 + patch;
    }
}
