/*
 * Gives callers a lazily created singleton that forwards a Bugly listener to the module registered
 * under "bugly" in ModuleManager. The module is looked up on demand and cached once found. If it
 * is absent, the call is only logged as unavailable.
 */
package com.tencent.ysdk.shell;

import com.tencent.ysdk.module.bugly.BuglyListener;

public class BuglyApi {

    private static volatile BuglyApi instance = null;
    private BuglyModule buglyModule = null;

    private BuglyApi() {

    }

    public static BuglyApi getInstance() {
        // Double-checked locking; the volatile field makes the constructed instance visible to
        // other threads.
        if (instance == null) {
            synchronized (BuglyApi.class) {
                if (instance == null) {
                    instance = new BuglyApi();
                }
            }
        }

        return instance;
    }

    private BuglyModule getBuglyModule() {
        // A failed lookup leaves the field null, so the next call searches again.
        if (buglyModule != null) {
            return buglyModule;
        }

        ModuleManager mgr = ModuleManager.getInstance();
        if (mgr != null) {
            Module module = mgr.getModule("bugly");
            if (module instanceof BuglyModule) {
                buglyModule = (BuglyModule)module;
            }
        }

        return buglyModule;
    }

    public void setBuglyListener(BuglyListener buglyListener) {
        BuglyModule module = getBuglyModule();
        if (module != null) {
            module.setBuglyListener(buglyListener);
        } else {
            YsdkLog.error("YSDK.BuglyApi", ErrorMessages.notAvailableMessage("setBuglyListener"));
        }
    }
}
