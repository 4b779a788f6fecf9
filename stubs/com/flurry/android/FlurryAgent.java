/*
 * Stand-in for com.flurry.android.FlurryAgent, the Flurry analytics agent, which no package
 * registry serves. It sends nothing: every call is written as one line into an in-memory list that
 * recordedCalls() returns. Besides the static calls the app makes, it holds the members that the
 * agent's own class d (src/main/java/com/flurry/android/d.java) calls: the flag u_2 (set once the
 * agent is initialised), access$2200 (initialise) and access$3100 (start the session). A session
 * start runs d, as the real agent does, but here on the calling thread. No reports, no location,
 * no crash capture.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * All calls, from any thread, add to one synchronized list; recordedCalls copies it under that
 * list's lock, so the caller gets a snapshot that later calls do not change.
 */
public final class FlurryAgent {
    private static final FlurryAgent agent = new FlurryAgent();
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** True once the agent is initialised; read by d. */
    boolean u_2;

    private FlurryAgent() {
    }

    /** Every call so far, oldest first, one line each (method name and arguments). */
    public static List<String> recordedCalls() {
        synchronized (calls) {
            return new ArrayList<String>(calls);
        }
    }

    private static void record(String call) {
        calls.add(call);
    }

    public static void onStartSession(Context context, String apiKey) {
        record("onStartSession " + apiKey);
        new d(agent, context, true).run();
    }

    public static void onEndSession(Context context) {
        record("onEndSession");
    }

    public static void onPageView() {
        record("onPageView");
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        record("onEvent " + eventId + " " + parameters);
    }

    public static void setUserId(String userId) {
        record("setUserId " + userId);
    }

    public static void setReportLocation(boolean reportLocation) {
        record("setReportLocation " + reportLocation);
    }

    public static void setUseHttps(boolean useHttps) {
        record("setUseHttps " + useHttps);
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        record("setCaptureUncaughtExceptions " + capture);
    }

    /** Initialises the agent once; d calls it while u_2 is false. */
    static void access$2200(FlurryAgent flurryAgent, Context context) {
        flurryAgent.u_2 = true;
        record("init");
    }

    /** Starts the session; d calls it after initialising. */
    static void access$3100(FlurryAgent flurryAgent, Context context, boolean startImmediately) {
        record("startSession " + startImmediately);
    }
}
