/*
 * Shared constants for activity request codes, consent-service settings and the notification
 * channel, plus a helper that returns the notification icon resource.
 */
package net.galderex.wot.blitz.common;

public class WotBlitzConstants {
    public static final int    REQUEST_CODE_PURCHASE_COMPLETE = 2000;
    public static final int    REQUEST_CODE_GAME_SERVICES_ACHIEVEMENTS = 3000;
    
    public static final String ONE_TRUST_DOMAIN = "cdn.cookielaw.org";
    public static final String ONE_TRUST_APP_ID = "YOUR_ONE_TRUST_APP_ID";

    // Notification channel info
    public static final String NOTIFICATION_CHANNEL_ID = "net.galderex.wot.blitz.CHANNEL";
    public static final String NOTIFICATION_CHANNEL_NAME = "WoT Blitz Notifications";
	
	/**
	 * The id is resolved from this package's R class, so the build fails if the icon_silhouette
	 * drawable is missing.
	 */
	public static int GetNotificationIconId()
    {
    	return R.drawable.icon_silhouette;
    }
}
