/*
 * Called when SDK initialization completes; WotBlitz then records the channel name.
 */
package net.galderex.wot.blitz.ntunisdk;

public interface InitializationListener {
    void onInitializationComplete();
}
