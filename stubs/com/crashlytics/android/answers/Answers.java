/*
 * Stand-in for Answers: no analytics service is reachable here, so each custom event's name is
 * written to the log under the tag "Answers".
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.name);
    }
}
