/*
 * Holds app-wide state and loads it in the background. onCreate publishes the static instance,
 * then queues three one-shot FutureTasks on a two-thread pool: one opens the preference files, one
 * reads workout levels and one reads sensor profiles. The getters block on those tasks with
 * timeouts and turn any failure into IllegalStateException. attachBaseContext sets up ACRA crash
 * reporting before onCreate runs, and the save tasks write the same files the load tasks read.
 */
package com.goebl.myworkouts;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import app.analytics.AnalyticsTracker;
import app.device.DeviceInfo;
import app.device.ObjectIds;
import app.data.MetaData;
import app.data.SensorProfile;
import app.data.SensorProfiles;
import app.data.WorkoutLevels;
import app.data.WorkoutPrefs;
import app.mapsforge.MapFileEvents;
import app.provider.WorkoutObserver;
import app.provider.WorkoutProvider;
import app.workout.support.NotificationChannelKind;
import app.util.StringUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import i.v.v;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.ToastConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.myworkouts.R;

@AcraCore(
    additionalSharedPreferences = {"apprate_prefs", "device_prefs"},
    excludeMatchingSharedPreferencesKeys = {"sync.gcm.regId", "authState"})
public class MyWorkoutsApp extends Application {
  // Set at the start of onCreate. getAppContext, and through it openPreferences, depend on it, so
  // neither works before then.
  public static MyWorkoutsApp instance;

  // Created only in onCreate, outside the ACRA sender process. saveSensorProfiles needs it.
  public ExecutorService executor;
  public SharedPreferences appPreferences;
  public SharedPreferences devicePreferences;
  // Yields {default prefs, device prefs}. initPreferences copies index 0 to appPreferences and
  // index 1 to devicePreferences.
  public final FutureTask<SharedPreferences[]> preferencesTask;
  public final FutureTask<WorkoutLevels> workoutLevelsTask;
  public final Runnable saveWorkoutLevelsTask;
  public SensorProfiles sensorProfiles;
  public FirebaseAnalytics analytics;
  public final FutureTask<SensorProfiles> sensorProfilesTask;
  public final Runnable saveSensorProfilesTask;
  public WorkoutObserver syncObserver;

  public static Context getAppContext() {
    return instance.getApplicationContext();
  }

  public static SharedPreferences[] openPreferences() {
    final Context context = MyWorkoutsApp.getAppContext();
    SharedPreferences defaultPrefs =
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    WorkoutPrefs.migratePrefs(defaultPrefs);

    SharedPreferences devicePrefs = MyWorkoutsApp.getAppContext()
        .getSharedPreferences("device_prefs", Context.MODE_PRIVATE);
    // The device id is looked up in device_prefs first, then in the default file. It is generated
    // only when both return values that v.isEmpty accepts. In either fallback case it is written
    // to device_prefs, so later starts take the first lookup.
    String deviceId = devicePrefs.getString("sync.deviceId", "");
    if (v.isEmpty(deviceId)) {
      deviceId = defaultPrefs.getString("sync.deviceId", "");
      if (v.isEmpty(deviceId)) {
        deviceId = DeviceInfo.getDeviceId(MyWorkoutsApp.getAppContext());
      }
      devicePrefs.edit().putString("sync.deviceId", deviceId).apply();
    }

    // ObjectIds receives the machine id only if it has not been initialized yet in this process.
    if (!ObjectIds.isInitialized()) {
      ObjectIds.setMachineId(deviceId);
    }

    return new SharedPreferences[] {defaultPrefs, devicePrefs};
  }

  public MyWorkoutsApp() {
    super();
    // The lambdas only capture this. getFilesDir and getResources run when the executor starts the
    // tasks, after the base context is attached.
    preferencesTask = new FutureTask<>(MyWorkoutsApp::openPreferences);
    workoutLevelsTask = new FutureTask<>(() -> {
      File file = new File(getFilesDir(), "levels.json.gz");
      WorkoutLevels workoutLevels = null;

      try {
        // A missing file, or any read or parse error, leaves workoutLevels null, which selects the
        // defaults built from the resource arrays below.
        if (file.exists() && file.isFile()) {
          String json = v.readTextFile(file);
          workoutLevels = new WorkoutLevels(json);
        }
      }
      catch (Exception e) {
        Log.e("wkt-App", "reading " + file + " failed: " + e);
      }

      return workoutLevels == null
          ? WorkoutLevels.create(
          getResources().getStringArray(R.array.workoutLevels),
          getResources().getStringArray(R.array.workoutLevelsDesc))
          : workoutLevels;
    });

    // Blocks on getWorkoutLevels for up to 15 seconds, then overwrites the file workoutLevelsTask
    // reads. Failures are only logged.
    saveWorkoutLevelsTask = () -> {
      try {
        v.writeTextFile(
            getWorkoutLevels().toJson().toString(),
            new File(getFilesDir(), "levels.json.gz"));
      }
      catch (Exception e) {
        StringUtils.logErrorException("saveWorkoutLevels failed ", e, "wkt-App", e);
      }
    };

    // Reads the file that saveSensorProfilesTask writes, and makes sure at least one profile
    // exists, a default with id 1.
    sensorProfilesTask = new FutureTask<>(() -> {
      File file = new File(getFilesDir(), "profiles.json.gz");
      SensorProfiles sp = new SensorProfiles();
      try {
        if (file.exists() && file.isFile()) {
          // A parse failure keeps the empty instance from the line above, so the default profile
          // below is still added.
          sp = new SensorProfiles(v.readTextFile(file));
        }
      }
      catch (Exception e) {
        Log.e("wkt-App", "reading " + file + " failed: " + e);
      }
      if (sp.getProfiles().isEmpty()) {
        SensorProfile profile = new SensorProfile();
        profile.setId(1);
        profile.setName(getString(R.string.default_sensor_profile_name));
        sp.getProfiles().add(profile);
      }
      return sp;
    });

    // Run on the executor by saveSensorProfiles. It serializes whatever getSensorProfiles returns,
    // which after the first call is the cached instance.
    saveSensorProfilesTask = () -> {
      try {
        v.writeTextFile(
            getSensorProfiles().toJson().toString(),
            new File(getFilesDir(), "profiles.json.gz"));
      }
      catch (Exception e) {
        StringUtils.logErrorException("saveSensorProfiles failed ", e, "wkt-App", e);
      }
    };
  }

  public MetaData buildReportData() {
    MetaData md = new MetaData();
    // Fields are filled in order, so an exception stops at that field and leaves it and the later
    // ones unset. getPreferences may wait up to 20 seconds, and its IllegalStateException is
    // caught here too.
    try {
      md.deviceType = DeviceInfo.getDeviceName();
      md.flavor = BuildConfig.FLAVOR;
      md.appVersion = DeviceInfo.getPackageInfo2(getAppContext()).versionCode;
      // Reads the id that openPreferences stored in device_prefs.
      md.deviceId = getPreferences().getString("sync.deviceId", null);
    }
    catch (Exception e) {
      // partial metadata is acceptable
    }
    return md;
  }

  @Override
  public void attachBaseContext(Context base) {
    // Runs before onCreate, so crash reporting is configured before any of the app's own startup
    // code.
    super.attachBaseContext(base);
    CoreConfigurationBuilder b = new CoreConfigurationBuilder(this);
    b.setBuildConfigClass(BuildConfig.class);
    // Reports go out as a key/value list via POST with a 20-second connection timeout and are
    // dropped when it expires. A toast with the configured text is also enabled.
    b.setReportFormat(StringFormat.KEY_VALUE_LIST);

    // toast reporter
    b.getPluginConfigurationBuilder(ToastConfigurationBuilder.class)
        .setEnabled(true)
        .setResText(R.string.acra_crash_toast_text);

    // http sender
    b.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
        .setConnectionTimeout(20000)
        .setDropReportsOnTimeout(true)
        .setHttpMethod(HttpSender.Method.POST)
        .setUri("https://reports.example/app_locator/acra.php")
        .setEnabled(true);

    ACRA.init(this, b);
  }

  public WorkoutPrefs createSettings() {
    WorkoutPrefs workoutPrefs = new WorkoutPrefs();
    // Loads from the default preferences, waiting on preferencesTask if it has not finished.
    workoutPrefs.stashPrefs(getAppPreferences());

    // Sensor settings are reset whenever any sensor is enabled but v.hasAntRadioService rejects this context.
    if (workoutPrefs.hasAnySensorEnabled() && !v.hasAntRadioService(this)) {
      workoutPrefs.disableAntSensors(true);
    }

    return workoutPrefs;
  }

  /**
   * Creates the sync observer once and registers its ContentObserver for provider changes.
   */
  public void registerSyncObservers() {
    if (syncObserver == null) {
      WorkoutObserver observer = new WorkoutObserver(getApplicationContext());
      syncObserver = observer;
      // One ContentObserver is registered for both URIs with descendants included, so changes
      // below either URI also reach it. onTerminate's single unregister call removes both
      // registrations.
      observer.context.getContentResolver()
          .registerContentObserver(WorkoutProvider.Workouts.contentUri, true, observer.observer);
      observer.context.getContentResolver()
          .registerContentObserver(WorkoutProvider.WoTypes.contentUri, true, observer.observer);
    }
  }

  public void initGraphicFactory() {
    AndroidGraphicFactory.createInstance(this);
  }

  // Both preference getters lock the app instance, so initPreferences runs under that lock and
  // fills both fields together. Whichever getter runs first loads both.
  public synchronized SharedPreferences getPreferences() {
    if (devicePreferences == null) {
      initPreferences();
    }
    return devicePreferences;
  }

  // Not synchronized, but the FutureTask hands the same result to every caller. After a timeout
  // the cache stays empty, so the next call waits again.
  public SensorProfiles getSensorProfiles() {
    if (sensorProfiles != null) {
      return sensorProfiles;
    }

    try {
      sensorProfiles = sensorProfilesTask.get(15, TimeUnit.SECONDS);
      return sensorProfiles;
    }
    catch (Exception e) {
      String excText = "getSensorProfiles failed " + e;
      Log.e("wkt-App", excText, e);
      throw new IllegalStateException(excText, e);
    }
  }

  public synchronized SharedPreferences getAppPreferences() {
    if (appPreferences == null) {
      initPreferences();
    }
    return appPreferences;
  }

  // No field cache is needed, since FutureTask.get returns the same object on every call once the
  // task has finished.
  public WorkoutLevels getWorkoutLevels() {
    try {
      WorkoutLevels workoutLevels = workoutLevelsTask.get(15, TimeUnit.SECONDS);
      return workoutLevels;
    }
    catch (Exception e) {
      String excText = "getWorkoutLevels failed " + e;
      Log.e("wkt-App", excText, e);
      throw new IllegalStateException(excText, e);
    }
  }

  public final void initPreferences() {
    try {
      // Waits up to 20 seconds. A timeout, an interrupt or an exception from openPreferences
      // becomes IllegalStateException and leaves both fields unchanged.
      SharedPreferences[] prefs = preferencesTask.get(20, TimeUnit.SECONDS);
      appPreferences = prefs[0];
      devicePreferences = prefs[1];
    }
    catch (Exception e) {
      String excText = "getSharedPreferences failed " + e;
      Log.e("wkt-App", excText, e);
      throw new IllegalStateException(excText, e);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before the tasks are queued, because preferencesTask reaches getAppContext through it.
    instance = this;

    String processName = getApplicationContext().getApplicationInfo().processName;
    DeviceInfo.enableStrictMode(this, true);

    // In ACRA's report-sending process the analytics, executor and loading tasks are skipped, so
    // getters that wait on those tasks there time out and throw.
    if (!ACRA.isACRASenderServiceProcess()) {
      AnalyticsTracker tracker = AnalyticsTracker.getInstance();
      FirebaseAnalytics firebaseAnalytics;
      // If Firebase cannot be created, analytics stays null and the tracker is given null.
      synchronized (this) {
        if (analytics == null) {
          try {
            analytics = FirebaseAnalytics.getInstance(this);
          }
          catch (Exception ignore) {
            Log.e("wkt-App", "FB A not available e=" + ignore.getClass().getName());
          }
        }
        firebaseAnalytics = analytics;
      }
      tracker.firebaseAnalytics = firebaseAnalytics;

      new MapFileEvents(getApplicationContext());

      // Two threads run three tasks, so sensorProfilesTask starts once preference or levels
      // loading finishes.
      executor = Executors.newFixedThreadPool(2);
      executor.execute(preferencesTask);
      executor.execute(workoutLevelsTask);
      executor.execute(sensorProfilesTask);

      // Notification channels exist from API 26, so older devices skip this loop.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        for (NotificationChannelKind k : NotificationChannelKind.values()) {
          v.notificationChannelId(this, k);
        }
      }
    }
  }

  @Override
  public void onTerminate() {
    if (syncObserver != null) {
      syncObserver.context.getContentResolver().unregisterContentObserver(syncObserver.observer);
    }
    super.onTerminate();
  }

  public void reportError(final Exception e) {
    try {
      // When ACRA is ready, sends the exception as a silent report without crashing; otherwise it
      // only logs. Any error from ACRA itself is logged together with the original exception.
      if (ACRA.isInitialised()) {
        ACRA.getErrorReporter().handleSilentException(e);
      }
      else {
        Log.e("wkt-App", "ACRA not initialized");
      }
    }
    catch (Exception ex) {
      StringUtils.logErrorException("ACRA silent failed; e=", e, "wkt-App", ex);
    }
  }

  public void saveSensorProfiles() {
    // Queues the write instead of running it on the caller's thread. It needs executor, which
    // exists only after onCreate has run in the main app process.
    executor.execute(saveSensorProfilesTask);
  }
}
