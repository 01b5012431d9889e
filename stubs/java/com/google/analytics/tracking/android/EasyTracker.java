// Plain stand-in for the Google Analytics v3 library's EasyTracker (com.google.analytics.tracking.android),
// not the real library. It holds only the members this app calls and sends nothing off the device:
// it only keeps in memory the fields set and the last hit sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker {

    private static EasyTracker sInstance;

    private final Map<String, String> mFields = new HashMap<String, String>();
    private Map<String, String> mLastHit;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }

    /**
     * Keeps a field that is added to every hit sent afterwards.
     */
    public void set(String key, String value) {
        mFields.put(key, value);
    }

    /**
     * Keeps the hit, with the fields set before, as the last one sent.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mFields);
        hit.putAll(params);
        mLastHit = hit;
    }
}
