/*
 * Serves rewarded ads from one Unity placement, named by the config key rewarded_zone, without
 * starting Unity itself. It joins UnityCommon's listener list with a null app id, so ads become
 * available only after another caller has initialized Unity with an app id. Unity callbacks reach
 * it straight from UnityCommon, and each one is dropped unless its placement id equals
 * m_placement. Placement state changes become loading, loaded, consumed and failed events, while
 * start, click and finish become opened, tapped, reward and closed. Showing runs on the UI thread
 * after a readiness check.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.RewardedAdProvider;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import org.json.JSONObject;

public class UnityBackfillRewardedAdProvider extends RewardedAdProvider implements IUnityAdsExtendedListener {
    
    /**
     * Stays null until initialize finds rewarded_zone; while null, isRewardedAdLoaded returns
     * false and every callback is ignored.
     */
    private String m_placement;
    
    @Override
    public void initialize(Activity act, JSONObject config) {
        logDebugSecret("initialize with: "+config.toString());
        if (config.has("rewarded_zone")) {
            try {
                m_placement = config.getString("rewarded_zone");
                // no app id: joins the callbacks of the one Unity initialization
                UnityCommon.getInstance().initializeWithCoreProvider(act, null, this);
                // Reported right after the UnityCommon call, even when UnityCommon skipped
                // registration or caught an error internally; readiness is only learned later from
                // placement state changes.
                onRewardedAdInitialized();
            } catch(Throwable e) {
                logError("error initializing: "+e.toString(), e);
            }
        } else {
            logDebug("not initialized");
        }
    }
    
    @Override
    public boolean isRewardedAdLoaded() {
        boolean rv = false;
        try {
            if (m_placement != null) {
                // Any exception from the SDK is swallowed and reported as not loaded.
                rv = UnityAds.isReady(m_placement);
            }
        } catch(Throwable e) {}
        return rv;
    }
    
    @Override
    public void showRewardedAd(final Activity act) {
        // The readiness check and the show both run inside this Runnable, so the ad state is read
        // at the moment of showing, not when the caller asked.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UnityAds.isReady(m_placement)) {
                        logDebug("show ad now");
                        // The show request is announced before UnityAds.show, so it precedes the
                        // opened and closed events that arrive through the callbacks.
                        onRewardedAdShowRequest();
                        UnityAds.show(act, m_placement);
                    } else {
                        logDebug("no ad available for '"+m_placement+"'");
                        onRewardedAdFailedToShow();
                    }
                } catch(Throwable e) {
                    logError("error in showRewardedAd: "+e.toString(), e);
                    onRewardedAdFailedToShow();
                }
            }
        });
    }
    
    // unity callbacks
    
    public void onUnityAdsReady(String placementId) {
        if ((placementId != null) && (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsReady: "+placementId);
        }
    }
    
    public void onUnityAdsStart(String placementId) {
        if ((placementId != null) && (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsStart: "+placementId);
            onRewardedAdOpened();
        }
    }
    
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        if ((placementId != null) && (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsFinish: "+placementId+", state: "+finishState.toString());
            // Only a COMPLETED finish grants the reward, and it is signalled before the close; any
            // other finish state only closes.
            if (UnityAds.FinishState.COMPLETED == finishState) {
                onRewardGranted();
            }
            onRewardedAdClosed();
        }
    }
    
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        if ((message != null) && (m_placement != null) && message.equals(m_placement)) {
            logDebug("onUnityAdsError: "+message+", error: "+unityAdsError.toString());
        }
    }
    
    public void onUnityAdsClick(String placementId) {
        if ((placementId != null) && (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsClick: "+placementId);
            onRewardedAdTapped();
        }
    }
    
    public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
        if ((placementId != null) && (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsPlacementStateChanged: "+placementId+", old: "+oldState+", new: "+newState);
            // Example: READY to WAITING means the ready ad was used, so consumed is sent and then
            // loading; any other old state going to WAITING sends only loading. Any new state that
            // is neither WAITING nor READY counts as a failed load.
            if (newState == UnityAds.PlacementState.WAITING) {
                if (oldState == UnityAds.PlacementState.READY) {
                    onRewardedAdConsumed();
                }
                onRewardedAdLoading();
            } else if (newState == UnityAds.PlacementState.READY) {
                onRewardedAdLoaded();
            } else {
                onRewardedAdFailedToLoad();
            }
        }
    }
    
    @Override
    public String getId() {
        return "unity_backfill";
    }
}
