/*
 * Shows readings from an ANT+ weight scale and lets the user request basic or advanced
 * measurements. onCreate publishes a SensorSet through SettingsHolder; updateUi reads weight data
 * from it, and onDetach clears it. onStart binds and starts the ANT plugin service, and the
 * connection callback stores it in antService. onResume starts a 200 ms timer whose ticks reach
 * uiUpdater on the UI thread. The buttons call requestMeasurement, which uses the connection in
 * channel slot 0.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ant.plugin.AntPluginServiceBase;
import app.ant.plugin.WeightScaleMeasurementListener;
import app.ant.plugin.WeightScaleStatusListener;
import app.data.SensorSet;
import app.data.SensorType;
import app.data.SensorType2;
import app.data.SettingsHolder;
import app.data.WeightSensorData;
import app.data.WorkoutPrefs;
import app.log.EventLog;

import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.service.ZalreToPluginAdhocService;

import org.myworkouts.R;

import i.v.v;

import java.util.Timer;

public class WeightScaleFragment extends Fragment {

    public Button basicButton;
    public Button advancedButton;
    public String noDataText;
    /**
     * Set in onStart right after binding; onStop unbinds and stops the service only when this is
     * true.
     */
    public boolean serviceBound;

    /**
     * Exists only between onResume and onPause and is null otherwise.
     */
    public Timer uiTimer;

    /**
     * Created in onCreate; requestMeasurement reads the user's birth date, gender and height from
     * it.
     */
    public WorkoutPrefs measurementSource;

    /**
     * Set when the service connects and cleared when it disconnects; while null, requests do
     * nothing and updateUi shows the service as not running.
     */
    public ZalreToPluginAdhocService antService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.weight_scale, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.measurementSource = MyWorkoutsApp.instance.createSettings();
        this.measurementSource.stashPrefs(MyWorkoutsApp.instance.getAppPreferences());

        // The set is shared through SettingsHolder, which is where updateUi looks for the weight
        // data.
        final SensorSet sensors = new SensorSet(this.measurementSource);
        SettingsHolder.INSTANCE.settings = sensors;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        basicButton = view.findViewById(R.id.btn_wgt_request_basic);
        advancedButton = view.findViewById(R.id.btn_wgt_request_advanced);

        basicButton.setOnClickListener(clickListener);
        advancedButton.setOnClickListener(clickListener);
    }

    @Override
    public void onDetach() {
        // Once this is cleared, any later updateUi finds no weight data and leaves the value
        // fields as they are.
        SettingsHolder.INSTANCE.settings = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The show methods display this text for missing values.
        this.noDataText = getString(R.string.noSensorData);

        Intent i = new Intent(getActivity(),
                ZalreToPluginAdhocService.class);
        // The service is both bound and started, so it keeps running apart from the binding until
        // stopService in onStop.
        getActivity().bindService(i, this.serviceConnection, Context.BIND_AUTO_CREATE);
        getActivity().startService(i);
        this.serviceBound = true;
    }

    @Override
    public void onStop() {
        // Undoes both the bind and the start done in onStart.
        if (this.serviceBound) {
            getActivity().unbindService(this.serviceConnection);
            getActivity().stopService(new Intent(getActivity(),
                    ZalreToPluginAdhocService.class));
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A leftover timer is cancelled first, so two timers never tick at the same time.
        if (this.uiTimer != null)
            this.uiTimer.cancel();

        this.uiTimer = new Timer("uiUpd", true);
        // The first tick comes at once and then every 200 ms. The daemon flag keeps the timer
        // thread from holding the process alive.
        this.uiTimer.schedule(new UiUpdateTask(this), 0, 200);
    }

    @Override
    public void onPause() {
        // Stops polling. onResume creates a new timer.
        if (this.uiTimer != null)
            this.uiTimer.cancel();

        this.uiTimer = null;
        super.onPause();
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            obtainSettings(WeightScaleFragment.this);

            ZalreToPluginAdhocService antService = ((ZalreToPluginAdhocService.AdhocLocalBinder) service)
                    .getService();
            WeightScaleFragment.this.antService = antService;

            // Slot 0 is also the connection requestMeasurement uses. An existing plugin connection
            // is refreshed as soon as the service is reachable.
            AntPluginServiceBase.DeviceConnection connection = antService.channels.channels[0];
            if (connection.hasPcc())
                connection.refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            WeightScaleFragment.this.antService = null;
            EventLog.DEFAULT.log(EventLog.Level.INFO, WeightScaleFragment.this.getString(R.string.ant_service_disconnected));
        }
    };

    public final Runnable uiUpdater = new Runnable() {
        public long lastUpdate = 0;

        @Override
        public void run() {
            // Ticks arrive every 200 ms, but a refresh runs only when 1000 ms have passed since
            // the last one. lastUpdate starts at 0, so the first tick always refreshes. For
            // example, a refresh that ends at t=5000 skips the ticks from 5200 to 5800 and runs
            // again at 6000.
            boolean needsUpdate = System.currentTimeMillis() >= lastUpdate + 1000;
            if (needsUpdate) {
                updateUi(WeightScaleFragment.this);
                this.lastUpdate = System.currentTimeMillis();
            }
        }
    };

    public final View.OnClickListener clickListener = (v -> {
        switch (v.getId()) {
            case R.id.btn_wgt_request_basic:
                requestMeasurement(false);
                break;
            case R.id.btn_wgt_request_advanced:
                requestMeasurement(true);
                break;
        }
    });

    /**
     * Runs on the UI thread. It fills the value fields from the shared weight data, then sets the
     * device number, the device state and the button state from the service's WGT channel. Without
     * weight data the value fields keep their old text and the error line is cleared. Without the
     * service the number line shows the no-data text and the state line shows the not-running
     * message.
     */
    public static void updateUi(final WeightScaleFragment owner) {
        final SensorType WGT = SensorType.WGT;

        final SensorSet data = SettingsHolder.INSTANCE.settings;
        final WeightSensorData weightSensorData = (WeightSensorData) (data != null ? data.sensors.get(SensorType2.WGT) : null);
        String error;
        if (weightSensorData != null) {
            owner.showDecimalValue(R.id.value_wgt_weight, weightSensorData.weightInGram, " kg");
            owner.showDecimalValue(R.id.value_wgt_bodyFatPercentage, weightSensorData.bodyFatPercentage, "%");
            owner.showDecimalValue(R.id.value_wgt_boneMass, weightSensorData.boneMass, " kg");
            owner.showDecimalValue(R.id.value_wgt_hydrationPercentage, weightSensorData.hydrationPercentage, "%");
            owner.showDecimalValue(R.id.value_wgt_muscleMass, weightSensorData.muscleMass, " kg");
            owner.showValue(R.id.value_wgt_activeMetabolicRate, weightSensorData.activeMetabolicRate, " kcal");
            owner.showValue(R.id.value_wgt_basalMetabolicRate, weightSensorData.basalMetabolicRate, " kcal");

            error = weightSensorData.error;
        }
        else
            error = null;

        owner.showText(R.id.value_wgt_error, (error != null ? "Error: " + error : ""));

        String devNrText = owner.noDataText;
        String stateText = owner.noDataText;

        boolean enableButtons = false;
        ZalreToPluginAdhocService antService = owner.antService;
        int deviceNr;
        if (antService != null) {
            DeviceState state = null;

            AntPluginServiceBase.DeviceConnection connection = antService.channels.getChannel(WGT);
            // -1 marks a missing plugin connection and selects the searching message.
            deviceNr = (connection != null && connection.hasPcc() ? connection.pcc.getAntDeviceNumber() : -1);
            devNrText = (deviceNr >= 0 ? "ANT+ Weight Scale found (#" + deviceNr + ")"
                    : owner.getString(R.string.msg_searching_ant_weight_scale));

            connection = antService.channels.getChannel(WGT);
            if (connection != null && connection.hasPcc())
                state = connection.pcc.getCurrentDeviceState();

            if (state != null) {
                stateText = "Device State: " + state.name();
                // Requests are allowed only while the scale reports TRACKING. Every other state,
                // or no state at all, disables both buttons.
                enableButtons = (state == DeviceState.TRACKING);
            }
        }
        else {
            stateText = owner.getString(R.string.ant_plus_service_not_running);
        }

        owner.basicButton.setEnabled(enableButtons);
        owner.advancedButton.setEnabled(enableButtons);

        owner.showText(R.id.value_wgt_device_state, stateText);
        owner.showText(R.id.value_wgt_device_nr, devNrText);
    }

    public static WorkoutPrefs obtainSettings(final WeightScaleFragment owner) {
        return MyWorkoutsApp.instance.createSettings();
    }

    /**
     * Values are read as hundredths: 7250 with " kg" shows "72.50 kg". Zero or negative values
     * show the no-data text, and only the first unit is used. Formatting follows the default
     * locale, so the decimal separator may be a comma.
     */
    @SuppressLint("DefaultLocale")
    public final void showDecimalValue(int id, short value, final String ... units) {
        String valueText;
        if (value > 0) {
            valueText = String.format("%.2f", value / 100.0f);

            if (units.length > 0)
                valueText = valueText + units[0];
        }
        else
            valueText = this.noDataText;

        TextView textView = getView().findViewById(id);
        textView.setText(valueText);
    }

    public final void showText(int id, String value) {
        TextView textView = getView().findViewById(id);
        textView.setText(value);
    }

    /**
     * Like showDecimalValue but prints the whole number: 1650 with " kcal" shows "1650 kcal", and
     * zero or less shows the no-data text.
     */
    public final void showValue(int id, short value, final String ... units) {
        String valueText;
        if (value > 0) {
            valueText = String.valueOf(value);

            if (units.length > 0)
                valueText = valueText + units[0];
        }
        else
            valueText = this.noDataText;

        TextView textView = getView().findViewById(id);
        textView.setText(valueText);
    }

    /**
     * Sends a measurement request to the scale in the first connection slot. Does nothing without
     * the service or a plugin connection.
     */
    public final void requestMeasurement(boolean advanced) {
        if (this.antService == null)
            return;

        // Both branches use channel slot 0 and do nothing unless it holds a plugin connection,
        // which they cast to the weight scale type.
        if (advanced) {
            AntPluginServiceBase.DeviceConnection connection = this.antService.channels.channels[0];
            if (connection != null && connection.hasPcc()) {
                AntPlusWeightScalePcc pcc = (AntPlusWeightScalePcc) connection.pcc;
                WeightScaleMeasurementListener listener = new WeightScaleMeasurementListener(this.antService);
                AntPlusWeightScalePcc.UserProfile userProfile = new AntPlusWeightScalePcc.UserProfile();
                userProfile.activityLevel = 4;
                // Age comes from the stored birth date and is truncated to whole years by the int
                // cast.
                userProfile.age = (int) v.ageInYears(this.measurementSource.getBioDateOfBirth());
                // Any value other than male is sent as female.
                userProfile.gender = this.measurementSource.isBioGenderMale()
                        ? AntPlusWeightScalePcc.Gender.MALE : AntPlusWeightScalePcc.Gender.FEMALE;
                userProfile.height = this.measurementSource.getBioHeight();
                pcc.requestAdvancedMeasurement(listener, userProfile);
            }
        }
        else {
            AntPluginServiceBase.DeviceConnection connection = this.antService.channels.channels[0];
            if (connection != null && connection.hasPcc()) {
                AntPlusWeightScalePcc pcc = (AntPlusWeightScalePcc) connection.pcc;
                WeightScaleStatusListener listener = new WeightScaleStatusListener(this.antService);
                pcc.requestBasicMeasurement(listener);
            }
        }
    }
}
