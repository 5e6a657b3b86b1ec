package com.unity3d.ads.mediation;

import com.unity3d.ads.UnityAds;

/**
 * Stand-in for the Unity Ads SDK's listener (the ad service is not part of this project; see
 * UnityAds): the six callbacks the adapter implements.
 */
public interface IUnityAdsExtendedListener {
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState);

    void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message);

    void onUnityAdsClick(String placementId);

    void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState);
}
