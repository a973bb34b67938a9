/*
 * Declares the account contract the engine calls. It covers login, logout, guest binding, exit,
 * real-name verification and session flows, plus getters and setters for identifiers such as the
 * SDK uid, account id, session id, host id and channel names. The nested classes group int
 * constants whose names match the int parameters of isFeatureSupported, setUserInfoStage,
 * setUserInfoProperty and uploadPersonalInfo. Changing a constant's value changes what is sent
 * through those parameters, so existing values should stay fixed.
 */
package net.galderex.wot.blitz.ntunisdk;

import androidx.annotation.Keep;

@Keep
public interface Account {
    boolean isLoggedIn();

    boolean isAvailable();

    boolean isGuestAccount();

    /**
     * The Features codes run from 0 to 7, so any other value names no declared feature.
     */
    boolean isFeatureSupported(int feature);

    void startLogin(boolean allowViewHide);

    void showPersonalInfo();

    void showAnnouncements();

    void showUserAgreement(boolean allowViewHide);

    void showAccountManager();

    void showAasTimeoutAlert();

    void startNewMessagesUpdate();

    String getSauthJson();

    String getSdkUid();

    String getAccountId();

    String getFullSdkUid();

    String getOldAccountId();

    String getLoginType();

    String getGas3Url();

    void setGas3Url(String gas3Url);

    String getSessionId();

    String getLoginChannelName();

    String getChannelName();

    int getHostId();

    void setHostId(int hostId);

    void setUserInfoStage(int stage);

    void setUserInfoProperty(int key, String value);

    void uploadPersonalInfo(int key);

    void uploadUserInfo();

    void setSdkProperties(String props);

    void startExit();

    void finishExit();

    /**
     * The timeout is a long, so values beyond the int range fit.
     */
    void setCallbackWaitTimeout(long milliseconds);

    void startLogout();

    void startGuestBind();

    void finishLogin();

    void resetLogin();

    boolean IsRealNameVerified();

    void DoRealNameVerification();

    void pullUpTaptapUpdate();

    void startAasTimer();

    boolean isSessionCreated();

    boolean isInitialized();

    /**
     * Feature codes are consecutive from 0 (NO_LOGIN) to 7 (PERSONAL_INFO), one per feature.
     */
    public final class Features {
        public static final int NO_LOGIN = 0;
        public static final int LOGOUT = 1;
        public static final int GUEST = 2;
        public static final int GUEST_BIND = 3;
        public static final int MANAGER = 4;
        public static final int EXIT_VIEW = 5;
        public static final int ANNOUNCEMENTS = 6;
        public static final int PERSONAL_INFO = 7;
    }

    /**
     * Stage codes run from 0 to 4 with no gaps, starting at STAGE_ENTER_SERVER.
     */
    public final class UserInfoStage {
        public static final int STAGE_ENTER_SERVER = 0;
        public static final int CREATE_ACCOUNT = 1;
        public static final int LEAVE_SERVER = 2;
        public static final int BACKGROUND = 3;
        public static final int PURCHASE = 4;
    }

    /**
     * Keys are grouped by topic rather than in numeric order; for example USERINFO_NAME is 1 while
     * USERINFO_AID is 2, and USERINFO_GRADE is 3. Across the group, each value from 0 to 27 is
     * used exactly once. A new key therefore needs an unused value, and 28 is the lowest free one.
     */
    public final class UserInfoProp {
        public static final int USERINFO_UID = 0;
        public static final int USERINFO_AID = 2;
        public static final int USERINFO_NAME = 1;

        public static final int USERINFO_HOSTID = 4;
        public static final int USERINFO_HOSTNAME = 5;

        public static final int USERINFO_BALANCE = 6;
        public static final int USERINFO_EXP = 8;
        public static final int USERINFO_VIP = 7;
        public static final int USERINFO_GRADE = 3;
        public static final int USERINFO_STAGE = 25;

        public static final int USERINFO_MENPAI_ID = 11;
        public static final int USERINFO_MENPAI_NAME = 12;
        public static final int USERINFO_MENPAI_ROLE_ID = 13;
        public static final int USERINFO_MENPAI_ROLE_NAME = 14;

        public static final int USERINFO_CAPABILITY = 15;

        public static final int USERINFO_GANG_ID = 16;
        public static final int USERINFO_GANG_NAME = 17;
        public static final int USERINFO_GANG_ROLE_ID = 18;
        public static final int USERINFO_GANG_ROLE_NAME = 19;

        public static final int USERINFO_RANKING = 20;

        public static final int USERINFO_ROLE_CTIME = 24;
        public static final int USERINFO_ROLE_TYPE_ID = 9;
        public static final int USERINFO_ROLE_TYPE_NAME = 10;

        public static final int USERINFO_ROLE_LEVELMTIME = 26;

        public static final int USERINFO_ORG = 21;
        public static final int USERINFO_DATATYPE = 27;

        public static final int USERINFO_REGION_ID = 22;
        public static final int USERINFO_REGION_NAME = 23;
    }

    /**
     * Upload event codes run from 0 to 6 with no gaps, one per kind of personal data.
     */
    public final class PersonalInfoUploadEvent {
        public static final int PHOTOS = 0;
        public static final int LBS = 1;
        public static final int CLIPBOARD = 2;
        public static final int CONTACTS = 3;
        public static final int WIFI = 4;
        public static final int SENSOR = 5;
        public static final int DEVICE_INFO = 6;
    }
}
