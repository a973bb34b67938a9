/*
 * Declares the Google account contract: sign-in and sign-out actions, flags for their progress and
 * the signed-in state, and getters for ids, tokens, profile data and client settings.
 */
package net.galderex.wot.blitz.common;

import androidx.annotation.Keep;

@Keep
public interface GoogleAccount {
    String getClientId();

    String getDisplayName();

    String getEmail();

    String getIdToken();

    String getRedirectUri();

    String getUserId();

    boolean isAvailable();

    boolean isSignInInProgress();

    boolean isSignOutInProgress();

    boolean isSignedIn();

    void signIn();

    void signInEasy();

    void signInSilent();

    void signOut();
}
