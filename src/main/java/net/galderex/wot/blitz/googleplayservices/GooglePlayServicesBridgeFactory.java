/*
 * Creates the Google Play services objects the engine asks for. Each factory method returns a new
 * instance and does not read the activity passed in. Analytics, game services and the account get
 * stub classes. The advertising-id provider gets GoogleAdvertisingIdProviderImpl, which returns
 * fixed answers.
 */
package net.galderex.wot.blitz.googleplayservices;

import com.dava.engine.DavaActivity;

import net.galderex.wot.blitz.common.AnalyticsBridge;
import net.galderex.wot.blitz.common.GameServices;
import net.galderex.wot.blitz.common.GoogleAccount;
import net.galderex.wot.blitz.common.GoogleAdvertisingIdProvider;

public class GooglePlayServicesBridgeFactory
{
    public static AnalyticsBridge createAnalyticsBridge(DavaActivity davaActivity)
    {
        return new AnalyticsBridgeStub();
    }

    public static GameServices createGameServices(DavaActivity davaActivity)
    {
        return new GameServicesStub();
    }

    public static GoogleAccount createAccount(DavaActivity davaActivity)
    {
        return new GoogleAccountStub();
    }

    public static GoogleAdvertisingIdProvider createGoogleAdvertisingIdProvider(DavaActivity davaActivity)
    {
        return new GoogleAdvertisingIdProviderImpl();
    }
}
