/*
 * Mutable pair of an enabled flag and an integer code with plain accessors; they start false and 0
 * until set.
 */
package com.tencent.ysdk.shell;

public class StatusBean {
    private boolean enabled;
    private int code;

    public int getCode() {
        return code;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public void setCode(int code) {
        this.code = code;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
}
