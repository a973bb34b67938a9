/*
 * Opens the private SharedPreferences file with the given name from the held app context and wraps
 * it in a new PreferencesImpl on each call.
 */
package com.tencent.ysdk.shell;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.ysdk.shell.framework.AppContextHolder;

public class PreferencesFactory {
    
    public static Preferences getPreferences(String fileName) {
        Context context = AppContextHolder.getInstance().getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(
            fileName,
            Context.MODE_PRIVATE
        );
        return new PreferencesImpl(sharedPreferences);
    }
}
