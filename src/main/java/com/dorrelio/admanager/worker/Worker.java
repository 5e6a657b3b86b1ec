package com.dorrelio.admanager.worker;

import android.app.Activity;

/**
 * Base of the ad manager's helpers that follow the app's activity lifecycle.
 */
public abstract class Worker {
    public void onActivityResume(Activity activity) {
    }
}
