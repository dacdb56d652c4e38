/*
 * Reads and writes string values in a private preferences file named by NAME, opened through the
 * activity in UnityPlayer.currentActivity.
 */
package com.solnevik.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

/**
 * The app's SharedPreferences, reached through the activity Unity's player runs in.
 */
public class SPUtils {
    private static final String NAME = "solnevik";
    private final SharedPreferences preferences;

    private SPUtils(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Builds a new wrapper on each call; UnityPlayer.currentActivity must be set first or this
     * throws a NullPointerException.
     */
    public static SPUtils getInstance() {
        return new SPUtils(UnityPlayer.currentActivity.getSharedPreferences(NAME, Context.MODE_PRIVATE));
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void put(String key, String value) {
        // apply() writes to disk in the background, while getString sees the new value at once.
        preferences.edit().putString(key, value).apply();
    }
}
