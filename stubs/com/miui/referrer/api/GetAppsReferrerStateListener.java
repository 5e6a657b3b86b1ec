package com.miui.referrer.api;

/**
 * Stand-in for an install-referrer interface that AppsFlyer's classes name and no registry serves;
 * the JVM's verifier loads it. Nothing here calls it.
 */
public interface GetAppsReferrerStateListener {
}
