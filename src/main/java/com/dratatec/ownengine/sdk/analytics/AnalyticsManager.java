/*
 * Forwards game analytics to Firebase Analytics and the Facebook app-events logger through one
 * shared instance. Initialize must run first, because getInstance returns null until then.
 * sendEvent cleans up the event name and value, then logs the same bundle to both services.
 * setScreen reports the current screen to Firebase and, when an earlier screen was recorded, logs
 * that screen's name to Facebook with the seconds spent on it.
 */
package com.dratatec.ownengine.sdk.analytics;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dratatec.ownengine.OwnActivity;

@Keep
public class AnalyticsManager
{
    private FirebaseAnalytics firebaseAnalytics;
    private AppEventsLogger fbLogger;
    private static AnalyticsManager Instance;

    private OwnActivity activity;
    /**
     * Name of the previous screen; the empty string means none has been set yet, so no duration is
     * logged.
     */
    private String lastName;
    private long clockMilis;

    private AnalyticsManager(OwnActivity activity)
    {
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        fbLogger = AppEventsLogger.newLogger(activity);
        this.activity = activity;

        lastName = "";
        clockMilis = 0;
    }

    public static void Initialize(OwnActivity activity)
    {
        Instance = new AnalyticsManager(activity);
    }

    public static AnalyticsManager getInstance()
    {
        return Instance;
    }

    public void sendEvent(String event, String value)
    {
        // Fire Base
        Bundle params = new Bundle();

        // Spaces are replaced first, then colons, so "Level 1: Start" becomes "Level_1__Start";
        // the value gets the same treatment.
        event = event.replaceAll(" ", "_").replaceAll(":", "_");
        params.putString("event", event);
        params.putString("value", value.replaceAll(" ", "_").replaceAll(":", "_"));
        firebaseAnalytics.logEvent(event, params);

        // FB
        fbLogger.logEvent(event, params);
    }

    public void setScreen(String value)
    {
        Log.d("DEBUG", "SCREEN: " + value);
        firebaseAnalytics.setCurrentScreen(activity, value, null);

        // Elapsed milliseconds divided by 1000f, so 4500 ms is logged as 4.5 under the previous
        // screen name.
        if (lastName.compareTo("") != 0)
            fbLogger.logEvent(lastName, (System.currentTimeMillis() - clockMilis) / 1000f);

        lastName = value;
        clockMilis = System.currentTimeMillis();
    }
}
