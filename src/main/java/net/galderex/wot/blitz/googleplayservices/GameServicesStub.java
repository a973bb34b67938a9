/*
 * Reports game services as unavailable, since isAvailable returns false. Achievement display,
 * unlocks, step updates, silent sign-in and client setup return without doing anything or calling
 * back.
 */
package net.galderex.wot.blitz.googleplayservices;

import net.galderex.wot.blitz.common.GameServices;

/**
 * This class fakes {@link net.galderex.wot.blitz.common.GameServices}.
 */
public class GameServicesStub implements GameServices
{
    @Override
    public boolean isAvailable()
    {
        return false;
    }

    @Override
    public void showAchievements()
    {

    }

    @Override
    public void signInSilentlyWithNativeCallback()
    {

    }

    @Override
    public void setupGamesClient()
    {

    }

    @Override
    public void unlockAchievement(String achievementId)
    {

    }

    @Override
    public void setAchievementSteps(String achievementId, int steps)
    {

    }
}
