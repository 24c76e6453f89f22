/*
 * Lists app screens as analytics events: each constant's enabled flag drives isLoggable, its
 * variant drives getParamCount and its enum name drives getName. Both constructors set persistent
 * to true, so isScreenEvent returns true for every screen.
 */
package app.device;

import app.analytics.AnalyticsEvent;

public enum AppScreen implements AnalyticsEvent {

    Diagnosis(true),
    MapsDownload(true),
    MapsManage(true),
    MapsChoose(true),
    /**
     * The only constant built with enabled false, so isLoggable returns false for this screen
     * alone.
     */
    MapsFilePreference(false),
    /**
     * Built by the two-argument constructor, so getParamCount returns 1 here and 0 for the other
     * constants.
     */
    DownloadMapFile(true, 1),
    MapFileDelete(true);

    public final boolean persistent;
    public final boolean enabled;
    public final int variant;

    AppScreen(boolean enabled) {
        this.persistent = true;
        this.enabled = enabled;
        this.variant = 0;
    }

    @Override
    public boolean isLoggable() {
        return enabled;
    }

    @Override
    public boolean isScreenEvent() {
        return persistent;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public int getParamCount() {
        return variant;
    }

    AppScreen(boolean enabled, int variant) {
        this.persistent = true;
        this.enabled = enabled;
        this.variant = variant;
    }
}
