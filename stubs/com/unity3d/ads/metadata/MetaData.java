package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Unity Ads SDK's MetaData (the ad service is not part of this project). Values
 * are collected by set and written by commit to the shared preferences named STORE, where they can
 * be read back as strings.
 */
public class MetaData {
    public static final String STORE = "unityads-metadata";

    private final Context m_context;
    private final Map<String, Object> m_values = new HashMap<>();

    public MetaData(Context context) {
        m_context = context;
    }

    public void set(String key, Object value) {
        m_values.put(key, value);
    }

    public void commit() {
        SharedPreferences.Editor editor = m_context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : m_values.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.commit();
    }
}
