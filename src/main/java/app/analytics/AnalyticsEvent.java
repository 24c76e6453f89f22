package app.analytics;

import androidx.annotation.NonNull;

/**
 * keys and values to send with analytics events
 */
@SuppressWarnings("unused")
public interface AnalyticsEvent {

    boolean isScreenEvent();

    boolean isLoggable();

    @NonNull
    String getName();

    /**
     * Minimum number of params senders must pass; zero sends none.
     */
    int getParamCount();
}
