/*
 * Static Android helpers for device identity, install metadata, location permissions, sensors,
 * activity state, file picking, preference binding and a short vibration, with no shared mutable
 * state, so they can be called in any order. Several branch on Build.VERSION.SDK_INT, with API 29
 * as the point where background location is added and the secure Android ID is no longer read.
 * Lookup failures are mostly logged and turned into fallbacks (a random ID, one day before now,
 * Unknown source, a null URL, false, a toast) instead of thrown; getPackageInfo2 rethrows
 * unchecked.
 */
package app.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.StrictMode;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.DialogPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.util.StringUtils;

import java.util.List;
import java.util.regex.Pattern;

import org.myworkouts.R;

public class DeviceInfo {

    /**
     * Exactly 16 hex digits in either case; getDeviceId discards any Android ID that does not
     * match.
     */
    public static final Pattern ANDROID_ID_PATTERN = Pattern.compile("^[a-f0-9]{16}$", Pattern.CASE_INSENSITIVE);

    /**
     * True when the list holds any permission from getLocationPermissions for this SDK level, so
     * on API 29+ a list holding only ACCESS_BACKGROUND_LOCATION also counts.
     */
    public static boolean hasLocationPermission(List<String> permissions) {
        String[] locationPermissions = getLocationPermissions();
        for (String locationPermission : locationPermissions) {
            if (permissions.contains(locationPermission))
                return true;
        }
        return false;
    }

    /**
     * Reads the secure Android ID below API 29 and falls back to 16 random lowercase hex digits
     * when it is null, malformed, the one rejected literal, or its lookup throws. The fallback is
     * drawn anew on each call, so a caller that needs a stable ID must store the result.
     */
    public static String getDeviceId(Context context) {

        String deviceId = null;
        try {
            ContentResolver re = context.getContentResolver();
            // From API 29 on nothing is read here, so every call on those versions ends in the
            // random fallback below.
            if (Build.VERSION.SDK_INT >= 29) {
                deviceId = null;
            } else {
                deviceId = Settings.Secure.getString(re, Settings.Secure.ANDROID_ID);
            }
            if (deviceId != null) {
                if (!ANDROID_ID_PATTERN.matcher(deviceId).matches()) {
                    Log.w("mwo-AU", "invalid androidId: " + deviceId);
                    deviceId = null;
                }
            }
            if (null == deviceId) {
                Log.w("mwo-AU", "deviceId null; rooted?");
            }
            // This value passes the pattern but is rejected as a duplicated ID, which sends the
            // call to the random fallback.
            if ("9774d56d682e549c".equals(deviceId)) {
                Log.w("mwo-AU", "buggy device; dup androidId");
                deviceId = null;
            }
        } catch (Exception e) {
            Log.w("mwo-AU", "unable to get androidId; e=" + e + " deviceId=" + deviceId);
            deviceId = null;
        }

        if (deviceId == null || deviceId.length() == 0) {
            deviceId = RandomIds.appendRandomChars(RandomIds.HEX_DIGITS, 16, null).toString();
            Log.w("mwo-AU", "fallback random deviceId=" + deviceId);
        }

        return deviceId;
    }


    /**
     * With debug true the policies are installed only in a debuggable build; with debug false they
     * are installed unconditionally.
     */
    public static void enableStrictMode(Context context, boolean debug) {

        if (debug
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
            return;

        // Applies to the calling thread only; a network call on it kills the process, other
        // violations are just logged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork()
                .detectDiskWrites()
                .detectAll()
                .penaltyLog()
                .penaltyDeathOnNetwork()
                .build());

        StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder().detectAll();
        // Non-SDK API detection is only turned on from API 29.
        if (Build.VERSION.SDK_INT >= 29)
            vmBuilder.detectNonSdkApiUsage();
        StrictMode.setVmPolicy(vmBuilder.penaltyLog().build());
    }

    /**
     * Any one matching Build marker counts as an emulator, e.g. MODEL "X1" on SDK 30 gives
     * "Emulator X1/30"; other devices give manufacturer, a space and model.
     */
    public static String getDeviceName() {

        boolean isEmulator =
                Build.HARDWARE.contains("goldfish")
                        || Build.PRODUCT.equals("sdk")
                        || Build.PRODUCT.endsWith("_sdk")
                        || Build.PRODUCT.startsWith("sdk_")
                        || Build.FINGERPRINT.contains("generic");

        if (isEmulator)
            return StringUtils.newBuilder("Emulator ").append(Build.MODEL).append("/")
                    .append(Build.VERSION.SDK_INT).toString();
        else
            return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * If the package lookup throws, one day before now is returned, so callers still get a past
     * timestamp.
     */
    public static long getFirstInstallTime(Context context) {
        long firstInstallTime;
        try {
            String packageName = context.getApplicationContext().getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (Exception e) {
            Log.w("mwo-AU", "gFIT e=" + e);
            firstInstallTime = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        }
        return firstInstallTime;
    }

    public enum InstallSource {Unknown, Google, Amazon}

    /**
     * A null packageName means this app's own package. Only the two store installer names map to
     * Google or Amazon; any other installer, a null installer or an exception gives Unknown.
     */
    public static InstallSource getInstallSource(Context context,
                                                 String packageName) {
        try {
            String installer;
            if (null == packageName)
                packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            installer = pm.getInstallerPackageName(packageName);

            if ("com.android.vending".equals(installer)) {
                return InstallSource.Google;
            } else if ("com.amazon.venezia".equals(installer)) {
                return InstallSource.Amazon;
            }
        } catch (Exception e) {
            StringUtils.logWarnException("gIS e=", e, "mwo-AU");
        }
        return InstallSource.Unknown;
    }

    /**
     * Unlike getFirstInstallTime, a failed lookup is not recovered from but rethrown as a
     * RuntimeException.
     */
    public static PackageInfo getPackageInfo2(Context context) {
        // non-caching utility method for current process version info
        try {
            String packageName = context.getApplicationContext().getPackageName();
            PackageManager pm = context.getPackageManager();
            return pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getStoreUrl(Context context, String packageName) {
        String result = null;
        try {
            if (null == packageName)
                packageName = context.getPackageName();
            InstallSource installSource = getInstallSource(context, packageName);
            if (installSource == InstallSource.Amazon)
                result = "amzn://apps/android?p=" + packageName;
            else
                // installSource == InstallSource.Unknown || installSource == InstallSource.Google
                result = "market://details?id=" + packageName;
        } catch (Exception e2) {
            StringUtils.logWarnException("gRTAL e=", e2, "mwo-AU");
        }
        return result;
    }

    /**
     * On API 29+ appends a blank line and the background-location hint, itself formatted with the
     * option label string; older versions return the message alone.
     */
    public static String getLocationPermissionHint(Context context, int messageResId) {
        if (Build.VERSION.SDK_INT >= 29) {
            String description = context.getString(R.string.gps_background_permission_hint,
                    context.getString(R.string.gps_background_permission_option_label));
            return context.getString(messageResId) + "\n\n" +
                    description;
        }
        return context.getString(messageResId);
    }

    public static String[] getLocationPermissions() {
        if (Build.VERSION.SDK_INT >= 29)
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        else
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
    }

    public static boolean hasPressureSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        boolean result = sensor != null;
        return result;
    }

    /**
     * appUri is passed as a package name; a name the package manager cannot find returns false.
     */
    public static boolean isPackageInstalled(Context context,
                                             String appUri) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getApplicationInfo(appUri, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A null activity counts as dead, so isActivityAlive(null) is false.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static boolean isActivityDead(Activity activity) {
        return activity == null ||
                activity.isFinishing() ||
                activity.isDestroyed();
    }

    public static boolean isActivityAlive(Activity activity) {
        return !DeviceInfo.isActivityDead(activity);
    }

    public static boolean isSdkBelow(int sdkVersion) {
        return Build.VERSION.SDK_INT < sdkVersion;
    }

    /**
     * When Samsung's pick action resolves, it becomes the chooser's main target with the system
     * document picker as an extra choice; otherwise only the system picker is offered. The pick
     * comes back to the activity's onActivityResult under requestCode.
     */
    public static void openFilePicker(Activity activity, String mimeType, int requestCode) {

        // document provider
        Intent pickDocumentProviderIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pickDocumentProviderIntent.setType(mimeType);
        pickDocumentProviderIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // Samsung "My Files"
        Intent pickSamsungFileManagerIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        // This intent carries the MIME type as an extra rather than through setType.
        pickSamsungFileManagerIntent.putExtra("CONTENT_TYPE", mimeType);
        pickSamsungFileManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // optionally add known 3rd-party file pickers
        Intent chooserIntent;
        if (activity.getPackageManager().resolveActivity(pickSamsungFileManagerIntent, 0) != null) {
            chooserIntent = Intent.createChooser(pickSamsungFileManagerIntent, "Open file");
            Intent[] extraIntents = {pickDocumentProviderIntent};
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        } else {
            chooserIntent = Intent.createChooser(pickDocumentProviderIntent, "Open file");
        }
        try {
            // If nothing can handle the chooser, a toast is shown instead of the exception
            // propagating.
            activity.startActivityForResult(chooserIntent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the stored value into the widget: a string for edit text and list preferences, a
     * boolean defaulting to false for check box and switch. A null preference only logs a warning,
     * and any other preference type is left unchanged.
     */
    public static void setPreferenceValue(SharedPreferences prefs,
                                          Preference preference,
                                          String prefsKey) {
        if (null == preference)
            Log.w("mwo-AU", "setPreferenceValue: key '" + prefsKey + "' not found");
        else {
            if (preference instanceof EditTextPreference)
                ((EditTextPreference) preference).setText(prefs.getString(prefsKey, null));
            else if (preference instanceof ListPreference)
                ((ListPreference) preference).setValue(prefs.getString(prefsKey, null));
            else if (preference instanceof CheckBoxPreference)
                ((CheckBoxPreference) preference).setChecked(prefs.getBoolean(prefsKey, false));
            else if (preference instanceof SwitchPreference)
                ((SwitchPreference) preference).setChecked(prefs.getBoolean(prefsKey, false));
            else if (!(preference instanceof DialogPreference))
                preference.getClass().getSimpleName();
        }
    }

    /**
     * Shows the stored value as the summary: an edit text's text, a list's chosen entry. Other
     * preference types keep their summary.
     */
    public static void updateSummary(SharedPreferences prefs, Preference preference, String prefsKey) {
        if (preference instanceof EditTextPreference) {
            preference.setSummary(prefs.getString(prefsKey, null));
        } else if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            // A stored value missing from the entry values gives -1, which clears the summary
            // instead of indexing out of range.
            int index = list.findIndexOfValue(prefs.getString(prefsKey, null));
            list.setSummary(index < 0 ? null : list.getEntries()[index]);
        }
    }

    /**
     * A 20 ms buzz at default amplitude, skipped for a null context or a device without a
     * vibrator; API 26+ uses VibrationEffect, older versions the plain millisecond call.
     */
    public static void vibrate(Context context) {
        if (null == context)
            return;
        int vibrateMs = 20;
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= 26)
                v.vibrate(VibrationEffect.createOneShot(vibrateMs, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                v.vibrate(vibrateMs);
        }
    }
}
