/*
 * Starts AppsFlyer attribution tracking when the app starts, but only if the manifest meta-data
 * holds a non-empty "appsflyer_api_key". It then keeps tracking in step with user consent and
 * forwards purchases and custom events to AppsFlyer. A single lazily created instance holds the
 * key and a tracking flag. onApplicationCreate fills them, and the reporting and consent methods
 * do nothing while the key is still null, so they only take effect after onApplicationCreate has
 * found a key. onActivityResume and setUserConsent both stop tracking when consent is missing, and
 * setUserConsent is the only path that restarts it. Every method catches and logs any Throwable
 * instead of passing it on.
 */
package com.dorrelio.admanager.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRNetwork;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.util.HashMap;
import java.util.Map;

public class AttributionManager extends Worker {
    private static final String TAG = "AttributionManager";

    /**
     * Created on the first getInstance call and shared by the static onApplicationCreate and the
     * instance methods, so state set at application start is seen by later calls.
     */
    private static AttributionManager m_singleton = null;

    /**
     * Stays null until onApplicationCreate reads a non-empty key; the consent and reporting
     * methods use its null check as their switch for whether AppsFlyer is in use.
     */
    private String m_appsflyerAPIKey;
    /**
     * Mirrors whether AppsFlyer is currently started, so stop and start are each issued only on a
     * change of state.
     */
    private boolean m_appsflyerIsTracking;



    public static AttributionManager getInstance() {
        if (m_singleton == null) {
            m_singleton = new AttributionManager();
        }

        return m_singleton;
    }



    public static boolean onApplicationCreate(Application application) {

        try {
            AttributionManager attributionManager = AttributionManager.getInstance();

            // appsflyer
            String appsflyerAPIKey = null;
            try {
                // If the manifest has no meta-data bundle, metaData is null and getString throws;
                // the empty catch leaves the key null, so AppsFlyer is not launched.
                ApplicationInfo appInformation = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
                appsflyerAPIKey = appInformation.metaData.getString("appsflyer_api_key");
            } catch (Exception e) {
            }
            if (appsflyerAPIKey != null && appsflyerAPIKey.length() != 0) {
                attributionManager.m_appsflyerAPIKey = appsflyerAPIKey;
                // Tracking is switched on here before any consent check; a missing consent is
                // applied later by onActivityResume or setUserConsent.
                attributionManager.m_appsflyerIsTracking = true;

                // launch appsflyer
                AppsFlyerConversionListener conversionDataListener =
                    new AppsFlyerConversionListener(){

                        @Override
                        public void onConversionDataSuccess(Map<String, Object> conversionData) {
                            try {
                                for (String key : conversionData.keySet()) {
                                }
                            } catch (Throwable t) { }
                        }
                        @Override
                        public void onConversionDataFail(String error) {
                            Log.d(TAG, "error getting conversion data: " + error);
                        }

                        @Override
                        public void onAppOpenAttribution(Map<String, String> attributionData) {
                            try {
                                for (String key : attributionData.keySet()) {
                                }
                            } catch (Throwable t) { }
                        }
                        @Override
                        public void onAttributionFailure(String error) {
                            Log.d(TAG, "error in onAttributionFailure: " + error);
                        }
                };

                // init must run before start so the library has the key and the conversion
                // listener when the session begins.
                AppsFlyerLib.getInstance().init(attributionManager.m_appsflyerAPIKey, conversionDataListener, application.getApplicationContext());
                AppsFlyerLib.getInstance().start(application);
            }

        } catch (Throwable t) {
            Log.e(TAG, "error in onApplicationCreate: " + t.toString(), t);
        }

        return false;
    }



    @Override
    public void onActivityResume(Activity activity) {
        try {
            String appsflyerAPIKey = null;
            try {
                ApplicationInfo appInformation = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                appsflyerAPIKey = appInformation.metaData.getString("appsflyer_api_key");
            } catch (Exception e) {
            }
            if (appsflyerAPIKey != null && appsflyerAPIKey.length() != 0) {
                // This path only ever stops tracking and never restarts it; consent given later is
                // handled by setUserConsent. The flag check keeps stop(true) from being sent again
                // on every later resume once tracking is off.
                if (!ProviderManager.getInstance().getUserConsent() && m_appsflyerIsTracking) {
                    m_appsflyerIsTracking = false;
                    AppsFlyerLib.getInstance().stop(true, activity.getApplicationContext());
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in onActivityResume: " + t.toString(), t);
        }
    }



    public GDPRNetwork getAttributionProviderNetwork(Activity activity) {
        GDPRNetwork attributionProviderNetwork = null;
        try {
            String appsflyerAPIKey = null;
            try {
                ApplicationInfo appInformation = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                appsflyerAPIKey = appInformation.metaData.getString("appsflyer_api_key");
            } catch (Exception e) {
            }
            if (appsflyerAPIKey != null && appsflyerAPIKey.length() != 0) {
                // Offers the AppsFlyer network to the consent dialog only when a key is
                // configured; a missing key or a failed meta-data lookup returns null.
                attributionProviderNetwork = GDPRDefinitions.APPSFLYER;
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in getAttributionProviderNetwork: " + t.toString(), t);
        }

        return attributionProviderNetwork;
    }



    public void setUserConsent(Activity activity, boolean hasConsent) {
        try {
            // Each branch acts only when the requested state differs from m_appsflyerIsTracking,
            // so hasConsent true while tracking is already on does nothing.
            if (m_appsflyerAPIKey != null) {
                if (hasConsent) {
                    if (!m_appsflyerIsTracking) {
                        m_appsflyerIsTracking = true;
                        // a stopped AppsFlyer starts again only once stop(false) lifts the stop
                        AppsFlyerLib.getInstance().stop(false, activity.getApplicationContext());
                        AppsFlyerLib.getInstance().start(activity.getApplication());
                    }
                } else {
                    if (m_appsflyerIsTracking) {
                        m_appsflyerIsTracking = false;
                        AppsFlyerLib.getInstance().stop(true, activity.getApplicationContext());
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in updateUserConsent: " + t.toString(), t);
        }
    }



    public void reportPurchaseForAttribution(Activity activity, String productId, String currencyCode, double price) {
        try {
            if (m_appsflyerAPIKey != null) {
                Map<String, Object> eventValues = new HashMap<>();
                // The price becomes the revenue figure, next to the product id and the currency
                // code as given, for example 0.99 with "USD".
                eventValues.put(AFInAppEventParameterName.REVENUE, price);
                eventValues.put(AFInAppEventParameterName.CONTENT_ID, productId);
                eventValues.put(AFInAppEventParameterName.CURRENCY, currencyCode);
                AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), AFInAppEventType.PURCHASE, eventValues);
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in logPurchase: " + t.toString(), t);
        }
    }



    public void reportEventForAttribution(Activity activity, String eventName) {
        try {
            if (m_appsflyerAPIKey != null) {
                // An empty value map is sent, so only the event name is recorded.
                HashMap<String, Object> eventValues = new HashMap<>();
                AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), eventName, eventValues);
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in reportEventForAttribution: " + t.toString(), t);
        }
    }



    public void reportEventWithDataForAttribution(Activity activity, String eventName, int data) {
        try {
            if (m_appsflyerAPIKey != null) {
                Map<String, Object> eventValues = new HashMap<>();
                // The integer goes under the key "value", so data 3 logs the map {value=3} with
                // the event.
                eventValues.put("value", data);
                AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), eventName, eventValues);
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in reportEventWithDataForAttribution: " + t.toString(), t);
        }
    }
}
