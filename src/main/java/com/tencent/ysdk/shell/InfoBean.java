/*
 * Mutable holder for one labelled entry: a key, label, tip and text plus an enabled flag.
 * Accessors store and return values as given with no checks; enabled starts false and the strings
 * null until set.
 */
package com.tencent.ysdk.shell;

public class InfoBean {
    private boolean enabled;
    private String key;
    private String label;
    private String tip;
    private String text;

    public String getLabel() {
        return label;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public String getText() {
        return text;
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    public String getKey() {
        return key;
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public String getTip() {
        return tip;
    }
    
    public void setTip(String tip) {
        this.tip = tip;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
}
