/*
 * Serves interstitial ads from the Unity placement named by interstitial_zone. It never registers
 * with UnityCommon; Unity callbacks arrive through UnityCoreProvider, and each method acts only
 * when the placement id equals m_placement. Placement state changes drive loading, loaded,
 * consumed and failed events, start and click become opened and tapped, and any finish closes the
 * ad. Showing runs on the UI thread after a readiness check.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;

import com.dorrelio.admanager.provider.InterstitialProvider;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;

public class UnityInterstitialProvider extends InterstitialProvider {
    
    /**
     * Null until initialize finds interstitial_zone; while null, nothing reports loaded and every
     * callback is ignored.
     */
    private String m_placement;
    
    @Override
    public void initialize(Activity act, JSONObject config) {
        logDebugSecret("initialize with: "+config.toString());
        if (config.has("interstitial_zone")) {
            try {
                m_placement = config.getString("interstitial_zone");
                // Reported as initialized as soon as the placement name is stored; whether an ad
                // is ready comes only from isInterstitialLoaded or later state changes.
                onInterstitialInitialized();
            } catch(Throwable e) {
                logError("error initializing: "+e.toString(), e);
            }
        } else {
            logDebug("not initialized");
        }
    }
    
    @Override
    public boolean isInterstitialLoaded() {
        boolean rv = false;
        try {
            if (m_placement != null) {
                rv = UnityAds.isReady(m_placement);
            }
        } catch(Throwable e) {}
        return rv;
    }
    
    @Override
    public void showInterstitial(final Activity act) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Re-checked on the UI thread, since readiness can change between the caller's
                    // isInterstitialLoaded and this run; no show request event is sent before
                    // showing.
                    if (UnityAds.isReady(m_placement)) {
                        logDebug("show ad now");
                        UnityAds.show(act, m_placement);
                    } else {
                        logDebug("no ad available for '"+m_placement+"'");
                        onInterstitialFailedToShow();
                    }
                } catch(Throwable e) {
                    logError("error in showInterstitial: "+e.toString(), e);
                    onInterstitialFailedToShow();
                }
            }
        });
    }
    
    // unity callbacks, filter by matching placement id
    
    public void onUnityAdsReady(String placementId) {
        if ((placementId != null) && (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsReady: "+placementId);
        }
    }
    
    public void onUnityAdsStart(String placementId) {
        if ((placementId != null) && (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsStart: "+placementId);
            onInterstitialOpened();
        }
    }
    
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        if ((placementId != null) && (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsFinish: "+placementId+", state: "+finishState.toString());
            // Closed for every finish state, since an interstitial grants nothing.
            onInterstitialClosed();
        }
    }
    
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        // Only logs, and only when message equals the placement name; errors raise no provider
        // event.
        if ((message != null) && (m_placement != null) && message.equals(m_placement)) {
            logDebug("onUnityAdsError: "+message+", error: "+unityAdsError.toString());
        }
    }
    
    public void onUnityAdsClick(String placementId) {
        if ((placementId != null) && (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsClick: "+placementId);
            onInterstitialTapped();
        }
    }
    
    public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
        if ((placementId != null) && (m_placement != null) && placementId.equals(m_placement)) {
            logDebug("onUnityAdsPlacementStateChanged: "+placementId+", old: "+oldState+", new: "+newState);
            // Example: READY to WAITING means the shown ad was used, so consumed is sent and then
            // loading; any other old state going to WAITING sends only loading. Any new state
            // other than WAITING or READY counts as a failed load.
            if (newState == UnityAds.PlacementState.WAITING) {
                if (oldState == UnityAds.PlacementState.READY) {
                    onInterstitialConsumed();
                }
                onInterstitialLoading();
            } else if (newState == UnityAds.PlacementState.READY) {
                onInterstitialLoaded();
            } else {
                onInterstitialFailedToLoad();
            }
        }
    }
    
    @Override
    public String getId() {
        return "unity";
    }
}
