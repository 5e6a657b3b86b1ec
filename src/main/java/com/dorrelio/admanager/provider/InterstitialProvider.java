/*
 * Base for interstitial ad providers: a subclass answers whether an ad is loaded and shows it, and
 * calls the protected hooks. Each hook passes one fixed snake-case event name through
 * Provider.onEvent to ProviderManager, which logs it and forwards it to the listener with the
 * provider's id.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;

/**
 * A provider of interstitial ads. Its events are handed to ProviderManager.
 */
public abstract class InterstitialProvider extends Provider {

    public abstract boolean isInterstitialLoaded();

    public abstract void showInterstitial(Activity act);

    protected void onInterstitialInitialized() {
        onEvent("interstitial_initialized");
    }

    protected void onInterstitialLoading() {
        onEvent("interstitial_loading");
    }

    protected void onInterstitialLoaded() {
        onEvent("interstitial_loaded");
    }

    protected void onInterstitialFailedToLoad() {
        onEvent("interstitial_failed_to_load");
    }

    protected void onInterstitialConsumed() {
        onEvent("interstitial_consumed");
    }

    protected void onInterstitialOpened() {
        onEvent("interstitial_opened");
    }

    protected void onInterstitialTapped() {
        onEvent("interstitial_tapped");
    }

    protected void onInterstitialClosed() {
        onEvent("interstitial_closed");
    }

    /**
     * ProviderManager calls showInterstitial on the first interstitial provider even when none has
     * an ad loaded, so a subclass reports that case here.
     */
    protected void onInterstitialFailedToShow() {
        onEvent("interstitial_failed_to_show");
    }
}
