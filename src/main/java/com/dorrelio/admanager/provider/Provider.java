package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.dorrelio.admanager.utils.Log;

import org.json.JSONObject;

/**
 * Base of every ad provider. ProviderManager initializes it with the config object found under its
 * id, and its events reach ProviderManager's listener under that id.
 */
public abstract class Provider {

    public abstract void initialize(Activity act, JSONObject config);

    public abstract String getId();

    protected void logDebug(String msg) {
        Log.d(getId(), msg);
    }

    // for messages that carry keys or ids from the config
    protected void logDebugSecret(String msg) {
        Log.d(getId(), msg);
    }

    protected void logError(String msg, Throwable t) {
        Log.e(getId(), msg, t);
    }

    // hand an event, named like its method without "on" in snake case, to ProviderManager
    protected void onEvent(String eventName) {
        ProviderManager.getInstance().onProviderEvent(eventName, getId());
    }
}
