/*
 * Callback base that also holds an HTTP response code and throwable.
 */
package com.netease.ntunisdk.modules.personalinfolist.net;

public abstract class ClientLogHttpCallbackExt implements ClientLogHttpCallback{
    public int responseCode = -1;
    public Throwable throwable;
}
