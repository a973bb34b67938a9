// Stand-in for the NetEase UniSDK core (a sign-in and billing service, not rebuilt here).
package com.netease.ntunisdk.base;

import java.util.List;

public interface QueryFriendListener {
    void onQueryAvailablesInviteesFinished(List<AccountInfo> invitees);

    void onQueryMyAccountFinished(AccountInfo playerInfo);

    void onInviterListFinished(List<AccountInfo> inviters);

    void onInviteFriendListFinished(List<String> inviteIds);

    void onQueryFriendListFinished(List<AccountInfo> friends);

    void onQueryFriendListInGameFinished(List<AccountInfo> friends);

    void onApplyFriendFinished(boolean result);

    void onIsDarenUpdated(boolean result);
}
