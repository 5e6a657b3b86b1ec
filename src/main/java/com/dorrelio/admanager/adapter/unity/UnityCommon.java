/*
 * Holds the single Unity Ads registration that all Unity providers share. Each provider calls
 * initializeWithCoreProvider, which writes GDPR consent metadata once. Unless the manifest
 * meta-data dg_ad_mediation is non-zero, it then adds the provider to m_coreProviders and starts
 * the SDK the first time a non-null app id arrives. The singleton itself is the SDK listener and
 * passes every Unity callback to each registered provider in registration order. setUserConsent
 * later rewrites the consent metadata only when the value changes.
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MetaData;

import java.util.ArrayList;
import java.util.List;

public class UnityCommon implements IUnityAdsExtendedListener {
    
    private static final String TAG = "unity";
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static UnityCommon m_instance;
    
    public static UnityCommon getInstance() {
        if (m_instance == null) {
            m_instance = new UnityCommon();
        }
        return m_instance;
    }
    
    /**
     * Filled only by initializeWithCoreProvider; a listener passed twice is added twice and then
     * receives every callback twice.
     */
    private List<IUnityAdsExtendedListener> m_coreProviders = new ArrayList<IUnityAdsExtendedListener>();
    
    /**
     * Guards UnityAds.initialize so that it runs at most once, for the first call that carries a
     * non-null app id.
     */
    private boolean m_initialized;
    /**
     * Set on the first initializeWithCoreProvider call; setUserConsent does nothing until then.
     * m_hasUserConsent holds the last value read or written.
     */
    private boolean m_didSetUserConsent;
    private boolean m_hasUserConsent;
    
    public void initializeWithCoreProvider(final Activity act, String appId, IUnityAdsExtendedListener listener) {
        try {
            // set user consent once, before the actual init
            if (!m_didSetUserConsent) {
                m_didSetUserConsent = true;
                m_hasUserConsent = ProviderManager.getInstance().getUserConsent();
                // Only a granted consent is written here; a refused one leaves the metadata unset.
                // Example: false at init writes nothing, and a later setUserConsent(true) differs
                // from the stored false and writes true.
                if (m_hasUserConsent) {
                    Log.d(TAG, "set user consent: "+m_hasUserConsent);
                    MetaData gdprMetaData = new MetaData(act);
                    gdprMetaData.set("gdpr.consent", true);
                    gdprMetaData.commit();
                }
            }
            // skip initialization when ad mediation is enabled in the manifest metadata
            int mediation = 0;
            try {
                ApplicationInfo info = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);
                // When the manifest has no meta-data, metaData is null and getInt throws; the
                // empty catch keeps mediation at 0, so registration goes ahead.
                mediation = info.metaData.getInt("dg_ad_mediation", 0);
            } catch(Exception e) {}
            if (mediation == 0) {
                m_coreProviders.add(listener);
                // A null app id, as the backfill provider passes, only adds the listener; the SDK
                // starts when a later caller supplies an id.
                if (!m_initialized && (appId != null)) {
                    m_initialized = true;
                    Log.d(TAG, "initialize");
                    // Added to the SDK before initialize, so callbacks raised while the SDK starts
                    // already reach m_coreProviders.
                    UnityAds.addListener(this);
                    UnityAds.initialize(act.getApplicationContext(), appId, false, false, new IUnityAdsInitializationListener() {
                        @Override
                        public void onInitializationComplete() {
                            Log.d(TAG, "onInitializationComplete");
                        }
                        
                        // Success and failure are only logged; m_initialized stays true after a
                        // failure, so this method never starts the SDK again.
                        @Override
                        public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                            if (message != null) {
                                Log.e(TAG, "onInitializationFailed: "+message);
                            } else {
                                Log.e(TAG, "onInitializationFailed");
                            }
                        }
                    });
                }
            }
        } catch(Throwable e){
            Log.e(TAG, "error initializing: "+e.toString(), e);
        }
    }
    
    // UnityAds callback methods
    
    @Override
    public void onUnityAdsReady(String placementId) {
        // Forwarding is unfiltered; each listener checks the placement id itself.
        for (IUnityAdsExtendedListener listener:m_coreProviders) {
            listener.onUnityAdsReady(placementId);
        }
    }
    
    @Override
    public void onUnityAdsStart(String placementId) {
        for (IUnityAdsExtendedListener listener:m_coreProviders) {
            listener.onUnityAdsStart(placementId);
        }
    }
    
    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        for (IUnityAdsExtendedListener listener:m_coreProviders) {
            listener.onUnityAdsFinish(placementId, finishState);
        }
    }
    
    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        for (IUnityAdsExtendedListener listener:m_coreProviders) {
            listener.onUnityAdsError(unityAdsError, message);
        }
    }
    
    @Override
    public void onUnityAdsClick(String placementId) {
        for (IUnityAdsExtendedListener listener:m_coreProviders) {
            listener.onUnityAdsClick(placementId);
        }
    }
    
    @Override
    public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
        for (IUnityAdsExtendedListener listener:m_coreProviders) {
            listener.onUnityAdsPlacementStateChanged(placementId, oldState, newState);
        }
    }
    
    public void setUserConsent(Activity act, boolean hasUserConsent) {
        try {
            // Ignored before consent has first been read, and when the value is unchanged, so
            // metadata is written only on a real change.
            if (m_didSetUserConsent && (m_hasUserConsent != hasUserConsent)) {
                m_hasUserConsent = hasUserConsent;
                Log.d(TAG, "set user consent: "+m_hasUserConsent);
                MetaData gdprMetaData = new MetaData(act);
                gdprMetaData.set("gdpr.consent", m_hasUserConsent);
                gdprMetaData.commit();
            }
        } catch(Throwable e){
            Log.e(TAG, "error in setUserConsent: "+e.toString(), e);
        }
    }
    
}
