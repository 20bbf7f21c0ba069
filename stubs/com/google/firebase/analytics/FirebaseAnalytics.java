// Stand-in for Firebase Analytics (an analytics service that cannot be had here): it keeps each
// event and screen it is given, as "name params" or "screen name", in logged.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    public static final List<String> logged = new ArrayList<>();
    private static FirebaseAnalytics instance;

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    private void keep(String event) {
        Log.d("FirebaseAnalytics", event);
        logged.add(event);
    }

    public void logEvent(String name, Bundle params) {
        keep(name + " " + params);
    }

    /**
     * The class override and the activity are ignored.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        keep("screen " + screenName);
    }
}
