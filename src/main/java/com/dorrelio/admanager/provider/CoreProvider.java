package com.dorrelio.admanager.provider;

import android.app.Activity;

/**
 * A network's main provider. It registers the network's interstitial and rewarded providers and
 * receives the user's consent.
 */
public abstract class CoreProvider extends Provider {

    public abstract void registerSubProviders();

    public abstract void setUserConsent(Activity act, boolean hasUserConsent);
}
