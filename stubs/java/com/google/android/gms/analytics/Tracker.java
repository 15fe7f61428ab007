// Stand-in for Google Analytics' tracker (Play Services, not served by Maven Central): hits are
// recorded and logged, and nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /**
     * A public list that the library's Tracker does not have; every send adds to it.
     */
    public final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<>(hit);
        if (screenName != null) {
            recorded.put("&cd", screenName);
        }
        hits.add(recorded);
        Log.d("Tracker", recorded.toString());
    }
}
