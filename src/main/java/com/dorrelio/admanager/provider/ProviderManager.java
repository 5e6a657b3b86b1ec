package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.dorrelio.admanager.attribution.AttributionManager;
import com.dorrelio.admanager.utils.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered providers in order, initializes them from one config, shows ads through the
 * first provider that has one loaded, and hands every provider event to the app's listener.
 */
public class ProviderManager {
    private static final String TAG = "ProviderManager";

    private static ProviderManager m_instance;

    public static ProviderManager getInstance() {
        if (m_instance == null) {
            m_instance = new ProviderManager();
        }
        return m_instance;
    }

    /**
     * Gets every provider event, e.g. ("reward_granted", "unity").
     */
    public interface Listener {
        void onEvent(String eventName, String providerId);
    }

    private List<Provider> m_providers = new ArrayList<Provider>();
    private Listener m_listener;
    private JSONObject m_crossPromoFeed;
    private boolean m_hasUserConsent;

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * A core provider's sub providers are registered right after it.
     */
    public void registerProvider(Provider provider) {
        m_providers.add(provider);
        if (provider instanceof CoreProvider) {
            ((CoreProvider) provider).registerSubProviders();
        }
    }

    /**
     * Each provider gets the object under its id, e.g. {"unity": {"app_id": ...}}, and one without
     * is skipped. "crosspromo" holds the cross-promo feed.
     */
    public void initialize(Activity act, JSONObject config) {
        m_crossPromoFeed = config.optJSONObject("crosspromo");
        for (Provider provider : m_providers) {
            JSONObject providerConfig = config.optJSONObject(provider.getId());
            if (providerConfig != null) {
                provider.initialize(act, providerConfig);
            }
        }
    }

    public JSONObject getCrossPromoFeed() {
        return m_crossPromoFeed;
    }

    public boolean getUserConsent() {
        return m_hasUserConsent;
    }

    public void setUserConsent(Activity act, boolean hasUserConsent) {
        m_hasUserConsent = hasUserConsent;
        for (Provider provider : m_providers) {
            if (provider instanceof CoreProvider) {
                ((CoreProvider) provider).setUserConsent(act, hasUserConsent);
            }
        }
        AttributionManager.getInstance().setUserConsent(act, hasUserConsent);
    }

    public boolean isInterstitialLoaded() {
        for (Provider provider : m_providers) {
            if (provider instanceof InterstitialProvider && ((InterstitialProvider) provider).isInterstitialLoaded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first provider with a loaded ad shows it. Without one, the first interstitial provider
     * is asked, and reports that it failed to show.
     */
    public void showInterstitial(Activity act) {
        InterstitialProvider first = null;
        for (Provider provider : m_providers) {
            if (provider instanceof InterstitialProvider) {
                InterstitialProvider interstitialProvider = (InterstitialProvider) provider;
                if (interstitialProvider.isInterstitialLoaded()) {
                    interstitialProvider.showInterstitial(act);
                    return;
                }
                if (first == null) {
                    first = interstitialProvider;
                }
            }
        }
        if (first != null) {
            first.showInterstitial(act);
        }
    }

    public boolean isRewardedAdLoaded() {
        for (Provider provider : m_providers) {
            if (provider instanceof RewardedAdProvider && ((RewardedAdProvider) provider).isRewardedAdLoaded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * As showInterstitial, so a backfill registered after the main provider serves only when the
     * main one has no ad.
     */
    public void showRewardedAd(Activity act) {
        RewardedAdProvider first = null;
        for (Provider provider : m_providers) {
            if (provider instanceof RewardedAdProvider) {
                RewardedAdProvider rewardedAdProvider = (RewardedAdProvider) provider;
                if (rewardedAdProvider.isRewardedAdLoaded()) {
                    rewardedAdProvider.showRewardedAd(act);
                    return;
                }
                if (first == null) {
                    first = rewardedAdProvider;
                }
            }
        }
        if (first != null) {
            first.showRewardedAd(act);
        }
    }

    void onProviderEvent(String eventName, String providerId) {
        Log.d(TAG, "event: " + eventName + ", provider: " + providerId);
        if (m_listener != null) {
            m_listener.onEvent(eventName, providerId);
        }
    }
}
