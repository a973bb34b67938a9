/*
 * Saves a user id for crash reports in the activity's private preferences and later passes the
 * stored value to the crash report service.
 */
package net.galderex.wot.blitz;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;

import com.dava.engine.DavaActivity;

// Special storage for Crashlytics user id.

@Keep
public class CrashlyticsUserIdStorage {
    /**
     * Saved ids are read back from this file, so a new name would leave ids saved earlier unread.
     */
    private static final String PREFERENCES_NAME = "crashlytics_user_store"; // Do not rename if you do not know about previous appearance and consequences.
    private static final String USER_IDENTIFIER_KEY = "crashlytics_user_id_nobackup";
    public static void setUserId(String userId) {
        // An id equal to unknown, in any letter case, is not saved, so an id saved earlier is
        // kept.
        if (userId.equalsIgnoreCase("unknown"))
            return;

        try {
            SharedPreferences prefs = DavaActivity.instance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(USER_IDENTIFIER_KEY, userId).apply();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    public static void applyUserID() {
        try {
            SharedPreferences prefs = DavaActivity.instance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            // When nothing was saved, the service receives notset. Any failure is printed and
            // skipped.
            WotBlitz.getCrashReportService().SetUserId(prefs.getString(USER_IDENTIFIER_KEY, "notset"));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
