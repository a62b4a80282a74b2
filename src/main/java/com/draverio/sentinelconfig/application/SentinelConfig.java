/*
 * Application subclass that publishes itself through a static instance and offers two shared
 * services: typed storage of settings in the private preferences file "SentinelSettings", and a
 * lazily built Volley request queue. onCreate must run before getInstance or the settings methods
 * are used, because it sets both the instance and the preferences handle. Settings are written and
 * read by checking the runtime type of the supplied value or default. Requests are tagged when
 * queued so they can later be cancelled by that tag.
 */
package com.draverio.sentinelconfig.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.Set;

public class SentinelConfig extends Application {

    /**
     * Stays null until getRequestQueue first builds it.
     */
    private RequestQueue mRequestQueue;
    private SharedPreferences mSettingsShared;
    /**
     * Set in onCreate, so getInstance returns null before that.
     */
    private static SentinelConfig instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mSettingsShared = getSharedPreferences("SentinelSettings", Context.MODE_PRIVATE);
    }

    public static synchronized SentinelConfig getInstance() {
        return instance;
    }

    /**
     * Save setting value with corresponding setting tag
     *
     * @param settingTag   name of the setting to be saved as
     * @param settingValue value of the setting
     * @return true if successfully updated
     */
    public boolean updateSettings(String settingTag, Object settingValue) {
        SharedPreferences.Editor editor = mSettingsShared.edit();
        // The runtime type of settingValue picks the typed put. For example, Integer 5 goes to
        // putInt, while a Double or null falls through to return false with nothing written.
        if (settingValue instanceof String) {
            editor.putString(settingTag, (String) settingValue);
        } else if (settingValue instanceof Boolean) {
            editor.putBoolean(settingTag, (Boolean) settingValue);
        } else if (settingValue instanceof Float) {
            editor.putFloat(settingTag, (Float) settingValue);
        } else if (settingValue instanceof Integer) {
            editor.putInt(settingTag, (Integer) settingValue);
        } else if (settingValue instanceof Long) {
            editor.putLong(settingTag, (Long) settingValue);
        } else if (settingValue instanceof Set) {
            Set<?> tempSet = (Set<?>) settingValue;
            // Only the first element is inspected, and an empty set is stored as a string set.
            if (tempSet.isEmpty() || tempSet.iterator().next() instanceof String) {
                editor.putStringSet(settingTag, (Set<String>) tempSet);
            } else {
                return false;
            }

        } else {
            return false;
        }
        // apply updates memory at once and writes to disk in the background, so true only means
        // the type was supported.
        editor.apply();
        return true;
    }

    /**
     * Retrieve setting with the defined default value when not exist.
     *
     * @param settingTag     name of the setting to be retrieved
     * @param defaultSetting the default corresponding object that define the setting type
     * @return retrieved setting
     */
    public Object settingsGet(String settingTag, Object defaultSetting) {
        Object setting;
        // The default's type selects the getter, and a null or unsupported default returns null. A
        // stored value of another type makes the getter throw ClassCastException.
        if (defaultSetting instanceof String) {
            setting = mSettingsShared.getString(settingTag, (String) defaultSetting);
        } else if (defaultSetting instanceof Boolean) {
            setting = mSettingsShared.getBoolean(settingTag, (Boolean) defaultSetting);
        } else if (defaultSetting instanceof Float) {
            setting = mSettingsShared.getFloat(settingTag, (Float) defaultSetting);
        } else if (defaultSetting instanceof Integer) {
            setting = mSettingsShared.getInt(settingTag, (Integer) defaultSetting);
        } else if (defaultSetting instanceof Long) {
            setting = mSettingsShared.getLong(settingTag, (Long) defaultSetting);
        } else if (defaultSetting instanceof Set) {
            setting = mSettingsShared.getStringSet(settingTag, (Set<String>) defaultSetting);
        } else {
            return null;
        }
        return setting;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String requestTag) {
        // A null or empty tag becomes "SentinelConfig", the tag the one-argument overload also
        // uses, so cancelling that tag drops requests from both overloads.
        request.setTag(TextUtils.isEmpty(requestTag) ? "SentinelConfig" : requestTag );
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        request.setTag("SentinelConfig");
        getRequestQueue().add(request);
    }

    public void cancelPendingRequest(Object tag) {
        // When no queue exists yet, nothing is cancelled and no queue is created.
        if (mRequestQueue != null) {
            getRequestQueue().cancelAll(tag);
        }
    }

}
