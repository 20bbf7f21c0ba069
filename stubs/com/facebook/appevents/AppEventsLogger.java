// Stand-in for Facebook's app-events logger (an analytics service that cannot be had here): it
// keeps each event it is given, as "name params" or "name value", in logged.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    public static final List<String> logged = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    private void keep(String event) {
        Log.d("AppEventsLogger", event);
        logged.add(event);
    }

    public void logEvent(String eventName, Bundle parameters) {
        keep(eventName + " " + parameters);
    }

    public void logEvent(String eventName, double valueToSum) {
        keep(eventName + " " + valueToSum);
    }
}
