/*
 * Acts as the Unity entry point that owns an interstitial and a rewarded sub provider.
 * registerSubProviders creates both and registers them with ProviderManager. initialize then
 * passes the configured app_id to UnityCommon, which starts the SDK and feeds Unity callbacks back
 * here. Each callback is logged and handed to both sub providers, which keep only the events for
 * their own placement. Consent changes go to UnityCommon once initialize has run.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;
import android.os.Build;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import org.json.JSONObject;

public class UnityCoreProvider extends CoreProvider implements IUnityAdsExtendedListener {
    
    /**
     * Set before the UnityCommon call on API 19 or later, so it is also true when UnityCommon
     * skipped registration because of the mediation meta-data.
     */
    private boolean m_initialized;
    
    private UnityInterstitialProvider m_interstitialProvider;
    private UnityRewardedAdProvider m_rewardedAdProvider;
    
    /**
     * Must run before any Unity callback arrives, because the forwarding methods use both fields
     * without a null check.
     */
    @Override
    public void registerSubProviders() {
        // the sub providers receive the Unity callbacks forwarded by this provider
        m_interstitialProvider = new UnityInterstitialProvider();
        ProviderManager.getInstance().registerProvider(m_interstitialProvider);
        m_rewardedAdProvider = new UnityRewardedAdProvider();
        ProviderManager.getInstance().registerProvider(m_rewardedAdProvider);
    }
    
    @Override
    public void initialize(Activity act, JSONObject config) {
        logDebugSecret("initialize with: "+config.toString());
        if (config.has("app_id")) {
            try {
                String appIdString = config.getString("app_id");
                if (appIdString != null) {
                    // Below KITKAT, which is API 19, nothing is registered, and setUserConsent
                    // later ignores every change.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        m_initialized = true;
                        UnityCommon.getInstance().initializeWithCoreProvider(act, appIdString, this);
                    } else {
                        logDebug("SDK 19 required");
                    }
                }
            } catch(Throwable e) {
                logError("error initializing: "+e.toString(), e);
            }
        } else {
            logDebug("not initialized");
        }
    }
    
    // UnityAds callback methods
    
    @Override
    public void onUnityAdsReady(String placementId) {
        logDebug("onUnityAdsReady: "+placementId);
        // Both sub providers receive every event, the interstitial one first; each filters by its
        // own placement.
        m_interstitialProvider.onUnityAdsReady(placementId);
        m_rewardedAdProvider.onUnityAdsReady(placementId);
    }
    
    @Override
    public void onUnityAdsStart(String placementId) {
        logDebug("onUnityAdsStart: "+placementId);
        m_interstitialProvider.onUnityAdsStart(placementId);
        m_rewardedAdProvider.onUnityAdsStart(placementId);
    }
    
    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        // finishState is dereferenced for the log, so a null state would throw here before either
        // sub provider is reached.
        logDebug("onUnityAdsFinish: "+placementId+", state: "+finishState.toString());
        m_interstitialProvider.onUnityAdsFinish(placementId, finishState);
        m_rewardedAdProvider.onUnityAdsFinish(placementId, finishState);
    }
    
    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        logDebug("onUnityAdsError: "+message+", error: "+unityAdsError.toString());
        m_interstitialProvider.onUnityAdsError(unityAdsError, message);
        m_rewardedAdProvider.onUnityAdsError(unityAdsError, message);
    }
    
    @Override
    public void onUnityAdsClick(String placementId) {
        logDebug("onUnityAdsClick: "+placementId);
        m_interstitialProvider.onUnityAdsClick(placementId);
        m_rewardedAdProvider.onUnityAdsClick(placementId);
    }
    
    @Override
    public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
        logDebug("onUnityAdsPlacementStateChanged: "+placementId+", old: "+oldState+", new: "+newState);
        m_interstitialProvider.onUnityAdsPlacementStateChanged(placementId, oldState, newState);
        m_rewardedAdProvider.onUnityAdsPlacementStateChanged(placementId, oldState, newState);
    }
    
    @Override
    public void setUserConsent(Activity act, boolean hasUserConsent) {
        try {
            // Consent changes are dropped until initialize has passed the API check, and
            // UnityCommon applies its own first-read and changed-value checks too.
            if (m_initialized) {
                UnityCommon.getInstance().setUserConsent(act, hasUserConsent);
            }
        } catch(Throwable e){
            logError("error in setUserConsent: "+e.toString(), e);
        }
    }
    
    @Override
    public String getId() {
        return "unity";
    }
}
