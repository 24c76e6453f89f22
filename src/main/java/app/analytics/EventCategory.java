package app.analytics;

/**
 * categories of analytics events
 */
@SuppressWarnings("unused")
public enum EventCategory {
    UserAction(1), Technical(2);

    /**
     * The numeric value is accepted but not stored anywhere.
     */
    EventCategory(final int val) {
    }
}
