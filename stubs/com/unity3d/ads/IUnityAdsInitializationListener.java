package com.unity3d.ads;

/**
 * Stand-in for the Unity Ads SDK's initialization callback (the ad service is not part of this
 * project; see UnityAds).
 */
public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
