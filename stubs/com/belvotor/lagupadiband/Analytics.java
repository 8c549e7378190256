package com.belvotor.lagupadiband;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the analytics service, which has no host here: each event is written to the log
 * and kept in memory as "category/action/label", instead of being sent.
 */
public final class Analytics {
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        record("log", category, action, label);
    }

    public static void sendEvent(String category, String action, String label) {
        record("event", category, action, label);
    }

    public static void sendDetailEvent(String category, String action, String label) {
        record("detail", category, action, label);
    }

    private static void record(String kind, String category, String action, String label) {
        String event = category + "/" + action + "/" + label;
        Log.i("Analytics", kind + ": " + event);
        events.add(event);
    }

    /** The events so far, oldest first. */
    static List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
