/*
 * Declares the game-services contract: an availability check, client setup, silent sign-in, and
 * unlocking, step setting and display of achievements by id.
 */
package net.galderex.wot.blitz.common;

import androidx.annotation.Keep;

@Keep
public interface GameServices {
    boolean isAvailable();

    void setAchievementSteps(String achievementId, int steps);

    void setupGamesClient();

    void showAchievements();

    void signInSilentlyWithNativeCallback();

    void unlockAchievement(String achievementId);
}
