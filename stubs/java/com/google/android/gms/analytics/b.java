// Stand-in for Google Analytics' uncaught-exception reporter (Play Services, not served by Maven
// Central): records an exception hit on the tracker, then hands on to the previous handler.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class b implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;

    public b(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "exception");
        hit.put("&exd", String.valueOf(error));
        tracker.a(hit);
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
