/*
 * Lists the app's analytics events as enum constants. Each constant is built with a flag for
 * whether it counts as a screen and with the number of parameters sent with it. The analytics
 * interface methods return these two values, and the constant's name serves as the event name.
 */
package app.workout.support;

/**
 * The app's analytics events other than plain screens (app.device.AppScreen): each says whether it
 * counts as a screen and how many parameters its senders pass.
 */
public enum AnalyticsEvent implements app.analytics.AnalyticsEvent {

    /**
     * Arguments are (screen, paramCount); Info is the only screen event that carries a parameter.
     */
    Info(true, 1),
    RateAppRate(false, 0),
    RateAppVote(false, 0),
    AppRateDecision(false, 1),
    AppVoteDecision(false, 1),
    ExportFit(false, 0),
    ExportCsv(false, 0),
    ExportMwoCsv(false, 0),
    ExportGpxTrack(false, 0),
    ExportGpxWorkout(false, 0),
    ImportAllByFilter(true, 0),
    ImportAllPicker(true, 0),
    About(true, 0),
    AboutHomepage(false, 0),
    AboutRateApp(false, 0),
    AboutImportantHints(true, 0),
    WoTypeEdit(false, 1),
    WoLevelsSave(false, 1),
    SyncSignIn(false, 0),
    SyncSignOut(false, 0),
    SyncSignRevoke(false, 0),
    SyncStartManually(false, 0),
    // Bluetooth LE sensors
    ScanForSensor(false, 1),
    ScanForSensorFailed(false, 1),
    SensorFound(false, 1),
    // third-party upload
    GoogleFitAuthorize(false, 0),
    GoogleFitUpload(false, 0),
    StravaAuthorize(false, 0),
    StravaUpload(false, 1),
    StravaDeauthorize(false, 0),
    Error(false, 1),
    // maps
    Map(true, 0),
    ImportGpx(true, 0),
    // recording
    WorkoutStartStop(false, 1),
    WorkoutFinished(false, 1),
    WorkoutEdited(false, 1),
    WorkoutLoggedNew(false, 1),
    TachoFullScreen(true, 0),
    // the launcher and its hub
    TosAccepted(false, 0),
    TosDeclinedButton(false, 0),
    TosDeclinedAborted(false, 0),
    TooYoung(false, 0),
    NtfClickGoal(false, 0),
    RunningWorkout(true, 0),
    StartWorkout(true, 0),
    Settings(true, 0),
    SettingsHelp(false, 0),
    SettingsGoals(true, 0),
    SettingsSound(true, 0),
    SettingsSpeech(true, 0),
    SettingsBio(true, 0),
    SettingsWoLevels(true, 0),
    SettingsWoTypes(true, 0),
    SettingsGeo(true, 0),
    SettingsMap(true, 0),
    SettingsBle(true, 0),
    SettingsAnt(true, 0),
    SettingsSensProf(true, 0),
    SettingsUnit(true, 0),
    SettingsSync(true, 0),
    SettingsSar(true, 0),
    // history, workout view, statistics, special menu
    WorkoutView(true, 0),
    Upload(false, 0),
    Statistics(true, 0),
    Special(true, 0),
    Weight(true, 0);

    public final boolean screen;
    /**
     * How many parameters the event's callers pass along; every constant here uses 0 or 1.
     */
    public final int paramCount;

    /**
     * Both values are fixed per constant when the enum loads and never change, since the fields
     * are final.
     */
    AnalyticsEvent(boolean screen, int paramCount) {
        this.screen = screen;
        this.paramCount = paramCount;
    }

    @Override
    public boolean isScreenEvent() {
        return screen;
    }

    @Override
    public boolean isLoggable() {
        // No constant is left out of logging.
        return true;
    }

    @Override
    public String getName() {
        // The name is the constant's identifier, so renaming a constant changes the name reported
        // to analytics.
        return name();
    }

    @Override
    public int getParamCount() {
        return paramCount;
    }
}
