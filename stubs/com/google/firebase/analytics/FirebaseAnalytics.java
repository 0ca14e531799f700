// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics, not served here): an analytics
// service with nowhere to send to; it accepts the events the app logs and does nothing else.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
    }
}
