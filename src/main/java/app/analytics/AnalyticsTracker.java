/*
 * Sends analytics events and short exception reports to Firebase Analytics through a single shared
 * tracker. sendEvent routes each event to the screen or non-screen sender according to
 * isScreenEvent, and both senders check the event's own flags before building a Bundle. Every send
 * first calls isReady, which needs the public firebaseAnalytics field to have been set from
 * outside; until then nothing is sent and a single error is logged.
 */
package app.analytics;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {

    private static final String TAG = "app-MyTr";

    /**
     * Created lazily by the synchronized getInstance; the field is public, so other code can still
     * replace it or read it as null.
     */
    public static AnalyticsTracker instance = null;
    public FirebaseAnalytics firebaseAnalytics = null;
    public boolean noTrackerLogged = false;

    public void sendException(final String codeLocation, final String message) {
        if (isReady()) {
            final Bundle bundle = new Bundle();
            // The %.30s format cuts the message to its first 30 characters, so a location "Sync"
            // with a 50-character message is sent as "Sync:" followed by those 30 characters.
            final String value = String.format("%s:%.30s", codeLocation, message);
            bundle.putString("value", value);
            firebaseAnalytics.logEvent("Exception", bundle);
        }
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    // ---------------------------------------------------------------------------------------------

    public final boolean isReady() {
        if (firebaseAnalytics == null) {
            // noTrackerLogged makes the missing-tracker error appear only once, however often
            // events are sent before the tracker is set.
            if (!noTrackerLogged) {
                Log.e(TAG, "~~~~~ Tracker not set ~~~~~");
                noTrackerLogged = true;
            }
            return false;
        }
        return true;
    }

    /**
     * A null event is ignored, and any exception from either sender is caught and logged, so
     * tracking failures never reach the caller.
     */
    public void sendEvent(final AnalyticsEvent event, final Object... params) {
        if (event == null) return;
        try {
            if (event.isScreenEvent()) {
                sendScreenEvent(event, params);
            } else {
                sendNonScreenEvent(event, params);
            }
        } catch (final Exception t) {
            Log.e(TAG, "send analytics event failed with " + t, t);
        }
    }

    public final void sendNonScreenEvent(final AnalyticsEvent event, final Object... params) {
        if (event.isScreenEvent()) {
            Log.e(TAG, "event is screen event: " + event.getName());
            return;
        }
        if (event.isLoggable() && isReady()) {
            final Bundle bundle = new Bundle();
            // The event is still sent with an empty bundle when it declares no parameters or when
            // too few are passed; in the second case an error is also logged.
            if (event.getParamCount() > 0) {
                if (params.length < event.getParamCount()) {
                    Log.e(TAG, "too few params for " + event.getName());
                } else {
                    // Only params[0] is put into the bundle, under the key "value", even when more
                    // parameters are declared.
                    final String value = String.valueOf(params[0]);
                    // TODO: loop over parameters ...
                    bundle.putString("value", value);
                }
            }
            firebaseAnalytics.logEvent(event.getName(), bundle);
        }
    }

    public final void sendScreenEvent(final AnalyticsEvent event, final Object... params) {
        if (!event.isScreenEvent()) {
            Log.e(TAG, "event is not a screen event: " + event.getName());
            return;
        }

        if (event.isLoggable() && isReady()) {
            final String name = event.getName();
            final Bundle bundle = new Bundle();
            if (event.getParamCount() > 0) {
                if (params.length < event.getParamCount()) {
                    Log.e(TAG, "too few params for " + name);
                } else for (int i = 0; i < event.getParamCount(); i++) {
                    final String value = String.valueOf(params[i]);
                    bundle.putString("value", value);
                }
            }
            firebaseAnalytics.logEvent(name, bundle);
        }
    }
}
