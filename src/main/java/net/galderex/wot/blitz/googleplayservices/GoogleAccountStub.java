/*
 * Reports the Google account as unavailable and never signed in or busy. Each sign-in variant and
 * sign-out answers at once through the matching native failure callback, always with the same
 * ERROR code. Every account detail, such as the client id, id token, email or display name, comes
 * back as an empty string.
 */
package net.galderex.wot.blitz.googleplayservices;

import net.galderex.wot.blitz.common.GoogleAccount;

/**
 * Stub class for {@link net.galderex.wot.blitz.common.GoogleAccount}.
 */
public class GoogleAccountStub implements GoogleAccount
{
    /**
     * The one error code that every sign-in and sign-out attempt reports to native code.
     */
    private static final int ERROR = 13;

    @Override
    public boolean isAvailable()
    {
        return false;
    }

    @Override
    public boolean isSignInInProgress()
    {
        return false;
    }

    @Override
    public boolean isSignOutInProgress()
    {
        return false;
    }

    @Override
    public boolean isSignedIn()
    {
        return false;
    }

    @Override
    public void signIn()
    {
        // The failure is reported before signIn returns, so native code gets its answer within the
        // same call.
        onSignInException(ERROR);
    }

    @Override
    public void signInSilent()
    {
        onSignInException(ERROR);
    }

    @Override
    public void signInEasy()
    {
        onSignInException(ERROR);
    }

    @Override
    public void signOut()
    {
        onSignOutException(ERROR);
    }

    @Override
    public String getClientId()
    {
        return "";
    }

    @Override
    public String getRedirectUri()
    {
        return "";
    }

    @Override
    public String getIdToken()
    {
        return "";
    }

    @Override
    public String getEmail()
    {
        return "";
    }

    @Override
    public String getUserId()
    {
        return "";
    }

    @Override
    public String getDisplayName()
    {
        return "";
    }

    private static native void onSignInSucceed();

    private static native void onSignInException(int errorCode);

    private static native void onSignOutSucceed();

    private static native void onSignOutException(int errorCode);
}
