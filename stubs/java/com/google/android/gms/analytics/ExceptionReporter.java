// Stand-in for Google Analytics' uncaught-exception reporter (Play Services, not served by Maven
// Central): records an exception hit on the tracker, then hands on to the previous handler.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "exception");
        // The hit carries only its type and description; the library's reporter also marks it as
        // fatal.
        hit.put("&exd", String.valueOf(error));
        tracker.send(hit);
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
