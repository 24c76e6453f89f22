/*
 * An abstract preference screen that switches sensor profiles when the "sensorProfileId"
 * preference changes. The current workout settings are saved into the previously selected profile,
 * and the new profile's settings are loaded into the preferences. Then, after short delays on the
 * main thread, the subclass is asked to apply the change and refresh its summaries. The previous
 * profile id is kept across recreation through the saved instance state. The fragment is
 * registered with the default EventBus from onCreate to onDestroy, so onSensorProfileChanged runs
 * both for posted SharedPrefChange events and for the direct call made after a switch.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.data.SensorProfiles;
import app.data.WorkoutPrefs;
import app.device.DeviceInfo;

import com.goebl.myworkouts.MyWorkoutsApp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class SensorProfilePreferenceFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Id of the profile selected before the current change. It is null until the first switch or a
     * restore, and while null nothing is saved back before the new profile is loaded.
     */
    public String m_prevSensorProfileId;
    public boolean suppressChanges;
    /**
     * Main-looper handler used to post the delayed follow-up work; subclasses receive it in
     * applyProfileChange.
     */
    public Handler m_handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created before the EventBus registration below, so it already exists when
        // the first event is delivered.
        m_handler = new Handler(Looper.getMainLooper());
        if (savedInstanceState != null)
            m_prevSensorProfileId = savedInstanceState.getString("prevSensorProfileId");
        EventBus.getDefault().register(this);
    }

    public abstract void applyProfileChange(Handler handler);

    /**
     * Removes the profile list from the screen if present; once it has been removed, later calls
     * find nothing and do nothing.
     */
    public void updateSensorPreference() {
        ListPreference sppref = (ListPreference)findPreference("sensorProfileId");
        if (sppref != null)
            getPreferenceScreen().removePreference(sppref);
    }

    @Override
    public void onDestroy() {
        // Balances the registration in onCreate so the bus drops its reference to this fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Hook for subclasses, called from onResume and 800 ms after a profile change.
     */
    public void refreshPreferenceSummary() {}

    public void updatePreferenceSummary(SharedPreferences sharedPreferences, String prefsKey) {
        DeviceInfo.updateSummary(sharedPreferences, findPreference(prefsKey), prefsKey);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSensorProfileChanged(SharedPrefChange event) {
        new StringBuilder().append("onSPC ").append(getClass().getSimpleName())
                .append(" ").append(event).toString();

        // Both tasks are posted to the same main looper, so the apply step at 500 ms runs before
        // the summary refresh at 800 ms. Each task checks that the fragment is still attached,
        // because it may have been detached during the delay. Exceptions are logged rather than
        // thrown onto the main thread.
        m_handler.postDelayed(() -> {
            try {
                Context context = getActivity();
                if (context != null && isAdded())
                    applyProfileChange(m_handler);
            } catch (Exception e) {
                Log.w("mw-ASPSF", "onSPC failed", e);
            }
        }, 500);

        m_handler.postDelayed(() -> {
            try {
                Context context = getActivity();
                if (context != null && isAdded())
                    refreshPreferenceSummary();
            } catch (Exception e) {
                Log.w("mw-ASPSF", "onSPC failed", e);
            }
        }, 800);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Setting suppressChanges lets code write preferences without starting a profile switch.
        // Only the sensorProfileId key counts.
        if (suppressChanges || !"sensorProfileId".equals(key))
            return;

        String sensorProfileId = sharedPreferences.getString(key, null);
        WorkoutPrefs workoutPrefs = MyWorkoutsApp.instance.createSettings();
        SensorProfiles sensorProfiles = MyWorkoutsApp.instance.getSensorProfiles();
        // Stays -1 when no previous profile is known, and is passed as the previous id in the
        // change event.
        int prevId = -1;
        if (m_prevSensorProfileId != null) {
            // Integer.parseInt throws NumberFormatException for a non-numeric stored id.
            prevId = Integer.parseInt(m_prevSensorProfileId);
            // The current settings must be copied into the old profile before copyFrom below
            // overwrites them with the new profile's values.
            workoutPrefs.copyTo(sensorProfiles.findProfile(prevId));
            MyWorkoutsApp.instance.saveSensorProfiles();
        }
        // Falls back to profile "1" when the key has no value.
        int id = Integer.parseInt(sharedPreferences.getString(key, "1"));
        workoutPrefs.copyFrom(sensorProfiles.findProfile(id));
        workoutPrefs.saveToPrefs();
        // Remembered so the next switch saves the settings into this profile.
        m_prevSensorProfileId = sensorProfileId;
        onSensorProfileChanged(new SharedPrefChange(prevId, id));
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPreferenceSummary();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Preference prefScreen = getPreferenceScreen();
        if (prefScreen != null) {
            Bundle container = new Bundle();
            // The preference hierarchy state is stored in a nested bundle under
            // "android:preferences".
            prefScreen.saveHierarchyState(container);
            outState.putBundle("android:preferences", container);
        }

        // Read back in onCreate to restore the previous profile id.
        if (m_prevSensorProfileId != null)
            outState.putString("prevSensorProfileId", m_prevSensorProfileId);
    }
}
