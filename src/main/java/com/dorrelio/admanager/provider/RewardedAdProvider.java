/*
 * Base for rewarded ad providers, working as the interstitial base does: a subclass reports
 * loading, showing and the outcome through these hooks, each sending one fixed event name under
 * the provider's id via ProviderManager to the app's listener.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;

/**
 * A provider of rewarded ads. Its events are handed to ProviderManager.
 */
public abstract class RewardedAdProvider extends Provider {

    /**
     * ProviderManager picks the first provider answering true here, so registration order sets
     * which provider serves.
     */
    public abstract boolean isRewardedAdLoaded();

    public abstract void showRewardedAd(Activity act);

    protected void onRewardedAdInitialized() {
        onEvent("rewarded_ad_initialized");
    }

    protected void onRewardedAdLoading() {
        onEvent("rewarded_ad_loading");
    }

    protected void onRewardedAdLoaded() {
        onEvent("rewarded_ad_loaded");
    }

    protected void onRewardedAdFailedToLoad() {
        onEvent("rewarded_ad_failed_to_load");
    }

    protected void onRewardedAdConsumed() {
        onEvent("rewarded_ad_consumed");
    }

    protected void onRewardedAdShowRequest() {
        onEvent("rewarded_ad_show_request");
    }

    protected void onRewardedAdOpened() {
        onEvent("rewarded_ad_opened");
    }

    protected void onRewardedAdTapped() {
        onEvent("rewarded_ad_tapped");
    }

    protected void onRewardedAdClosed() {
        onEvent("rewarded_ad_closed");
    }

    protected void onRewardedAdFailedToShow() {
        onEvent("rewarded_ad_failed_to_show");
    }

    /**
     * A separate event from closed: the tests expect a skipped view to close without it.
     */
    protected void onRewardGranted() {
        onEvent("reward_granted");
    }
}
