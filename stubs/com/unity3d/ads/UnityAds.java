package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Unity Ads SDK (an ad service, not part of this project). It loads and shows no
 * ads: each placement only has a state, which the ad network's part sets through setPlacementState,
 * and every added listener hears of the changes and of shows.
 */
public class UnityAds {
    public enum FinishState { SKIPPED, COMPLETED }

    public enum UnityAdsError { INTERNAL_ERROR }

    public enum PlacementState { READY, NOT_AVAILABLE, WAITING, NO_FILL }

    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    private static final List<IUnityAdsExtendedListener> s_listeners = new ArrayList<>();
    private static final Map<String, PlacementState> s_states = new HashMap<>();

    public static void initialize(Context context, String gameId, boolean testMode, boolean enablePerPlacementLoad,
                                  IUnityAdsInitializationListener listener) {
        listener.onInitializationComplete();
    }

    public static void addListener(IUnityAdsExtendedListener listener) {
        s_listeners.add(listener);
    }

    /**
     * The ad network's part: gives a placement its new state and tells the listeners, with
     * onUnityAdsReady as well when it becomes READY.
     */
    public static void setPlacementState(String placementId, PlacementState newState) {
        PlacementState oldState = getPlacementState(placementId);
        s_states.put(placementId, newState);
        for (IUnityAdsExtendedListener listener : new ArrayList<>(s_listeners)) {
            listener.onUnityAdsPlacementStateChanged(placementId, oldState, newState);
            if (newState == PlacementState.READY) {
                listener.onUnityAdsReady(placementId);
            }
        }
    }

    private static PlacementState getPlacementState(String placementId) {
        PlacementState state = s_states.get(placementId);
        return state != null ? state : PlacementState.NOT_AVAILABLE;
    }

    public static boolean isReady(String placementId) {
        return getPlacementState(placementId) == PlacementState.READY;
    }

    /**
     * A READY placement starts, is used up (WAITING) and finishes as watched to the end; others are
     * not shown.
     */
    public static void show(Activity activity, String placementId) {
        if (!isReady(placementId)) {
            return;
        }
        List<IUnityAdsExtendedListener> listeners = new ArrayList<>(s_listeners);
        for (IUnityAdsExtendedListener listener : listeners) {
            listener.onUnityAdsStart(placementId);
        }
        setPlacementState(placementId, PlacementState.WAITING);
        for (IUnityAdsExtendedListener listener : listeners) {
            listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        }
    }
}
