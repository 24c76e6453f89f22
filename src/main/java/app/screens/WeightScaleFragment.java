package app.screens;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ant.plugin.DeviceManager;
import app.ant.plugin.WeightScaleMeasurementListener;
import app.ant.plugin.WeightScaleStatusListener;
import app.data.SensorDataType;
import app.data.SensorSet;
import app.data.SensorType;
import app.data.SettingsHolder;
import app.data.WeightSensorData;
import app.data.WorkoutPrefs;
import app.log.EventLog;

import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.service.ZalreToPluginAdhocService;

import org.myworkouts.R;

import java.util.Timer;

/**
 * Shows readings from an ANT+ weight scale and lets the user request basic or advanced
 * measurements. The ANT+ ad hoc service is bound while the fragment is started, and shared sensor
 * data is polled for display.
 */
public class WeightScaleFragment extends Fragment {

    public Button basicButton;
    public Button advancedButton;
    public String noDataText;
    public boolean serviceBound;

    public Timer uiTimer;

    public WorkoutPrefs measurementSource;

    public ZalreToPluginAdhocService antService;

    @Override
    public View f0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.weight_scale, container, false);
        return rootView;
    }

    @Override
    public void b0(Bundle savedInstanceState) {
        super.b0(savedInstanceState);

        // Fresh settings are loaded and a new SensorSet is published through SettingsHolder, which
        // is where updateUi reads the weight data.
        this.measurementSource = MyWorkoutsApp.instance.createSettings();
        this.measurementSource.loadPrefs(MyWorkoutsApp.instance.getAppPreferences());

        final SensorSet sensors = new SensorSet(this.measurementSource);
        SettingsHolder.instance.sensorData = sensors;
    }

    @Override
    public void y0(View view, Bundle savedInstanceState) {
        basicButton = view.findViewById(R.id.btn_wgt_request_basic);
        advancedButton = view.findViewById(R.id.btn_wgt_request_advanced);

        basicButton.setOnClickListener(clickListener);
        advancedButton.setOnClickListener(clickListener);
    }

    @Override
    public void g0() {
        // Drops the shared sensor set, so updateUi treats the weight data as absent from then on.
        SettingsHolder.instance.sensorData = null;
        F = true;
    }

    @Override
    public void w0() {
        F = true;
        this.noDataText = M(R.string.noSensorData);

        Intent i = new Intent(x(),
                ZalreToPluginAdhocService.class);
        // The service is both bound and started, so it keeps running apart from the binding until
        // stopService in x0.
        x().bindService(i, this.serviceConnection, Context.BIND_AUTO_CREATE);
        x().startService(i);
        this.serviceBound = true;
    }

    @Override
    public void x0() {
        // Undoes both the bind and the start done in w0.
        if (this.serviceBound) {
            x().unbindService(this.serviceConnection);
            x().stopService(new Intent(x(),
                    ZalreToPluginAdhocService.class));
        }
        F = true;
    }

    @Override
    public void u0() {
        F = true;

        // Cancel any earlier timer first, so only one update timer runs.
        if (this.uiTimer != null)
            this.uiTimer.cancel();

        // Daemon timer firing every 200 ms from now. uiUpdater itself limits real redraws to one
        // per second.
        this.uiTimer = new Timer("uiUpd", true);
        this.uiTimer.schedule(new UiUpdateTask(this), 0, 200);
    }

    @Override
    public void q0() {
        // Stops polling. u0 creates a new timer.
        if (this.uiTimer != null)
            this.uiTimer.cancel();

        this.uiTimer = null;
        F = true;
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            obtainSettings(WeightScaleFragment.this);

            ZalreToPluginAdhocService antService = ((ZalreToPluginAdhocService.AdhocLocalBinder) service)
                    .getService();
            WeightScaleFragment.this.antService = antService;

            // Only the first connection slot is refreshed, and only when it already has a plugin
            // connection.
            DeviceManager.DeviceConnection connection = antService.deviceManager.connections[0];
            if (connection.hasPcc())
                connection.refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so updateUi shows the service-not-running text and requestMeasurement does
            // nothing.
            WeightScaleFragment.this.antService = null;
            EventLog.instance.log(EventLog.Level.INFO, WeightScaleFragment.this.M(R.string.ant_service_disconnected));
        }
    };

    public final Runnable uiUpdater = new Runnable() {
        // Time of the last real redraw in ms. Starting at 0 makes the first tick redraw at once.
        public long lastUpdate = 0;

        @Override
        public void run() {
            // Example: after a redraw at 10000 ms, the ticks at 10200 to 10800 are skipped and the
            // tick at 11000 redraws.
            boolean needsUpdate = System.currentTimeMillis() >= lastUpdate + 1000;
            if (needsUpdate) {
                updateUi(WeightScaleFragment.this);
                this.lastUpdate = System.currentTimeMillis();
            }
        }
    };

    /**
     * The basic button asks for a plain measurement, the advanced button for one sent with a user
     * profile.
     */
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
     * Refreshes the weight values, error, device number and device state. Must run on the UI
     * thread. The buttons are enabled only while the device state is TRACKING.
     */
    public static void updateUi(final WeightScaleFragment owner) {
        final SensorType WGT = SensorType.WGT;

        final SensorSet data = SettingsHolder.instance.sensorData;
        // A missing sensor set and a missing weight entry both count as no data.
        final WeightSensorData weightSensorData = (WeightSensorData) (data != null ? data.sensors.get(SensorDataType.WGT) : null);
        String error;
        if (weightSensorData != null) {
            owner.showDecimalValue(R.id.value_wgt_weight, weightSensorData.weight, " kg");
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

        // An empty string clears any earlier error text.
        owner.showText(R.id.value_wgt_error, (error != null ? "Error: " + error : ""));

        String devNrText = owner.noDataText;
        String stateText = owner.noDataText;

        boolean enableButtons = false;
        ZalreToPluginAdhocService antService = owner.antService;
        int deviceNr;
        if (antService != null) {
            b.c.a.a.a.a.f.b_2 state = null;

            DeviceManager.DeviceConnection connection = antService.deviceManager.getConnection(WGT);
            // -1 means no scale is connected yet, shown as the searching message.
            deviceNr = (connection != null && connection.hasPcc() ? connection.pcc.d() : -1);
            devNrText = (deviceNr >= 0 ? "ANT+ Weight Scale found (#" + deviceNr + ")"
                    : owner.M(R.string.msg_searching_ant_weight_scale));

            connection = antService.deviceManager.getConnection(WGT);
            if (connection != null && connection.hasPcc())
                state = b.c.a.a.a.a.f.b_2.f(connection.pcc.r);

            // Without a state, the state text stays the no-data text and the buttons stay
            // disabled.
            if (state != null) {
                stateText = "Device State: " + state.name();
                enableButtons = (state == b.c.a.a.a.a.f.b_2.TRACKING);
            }
        }
        else {
            stateText = owner.M(R.string.ant_plus_service_not_running);
        }

        owner.basicButton.setEnabled(enableButtons);
        owner.advancedButton.setEnabled(enableButtons);

        owner.showText(R.id.value_wgt_device_state, stateText);
        owner.showText(R.id.value_wgt_device_nr, devNrText);
    }

    /**
     * Always returns newly created settings.
     */
    public static WorkoutPrefs obtainSettings(final WeightScaleFragment owner) {
        return MyWorkoutsApp.instance.createSettings();
    }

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

        TextView textView = this.H.findViewById(id);
        textView.setText(valueText);
    }

    public final void showText(int id, String value) {
        TextView textView = this.H.findViewById(id);
        textView.setText(value);
    }

    /**
     * Like showDecimalValue but unscaled: 1650 with " kcal" shows "1650 kcal". Zero or negative
     * shows the no-data text.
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

        TextView textView = this.H.findViewById(id);
        textView.setText(valueText);
    }

    /**
     * Sends a measurement request to the scale in the first connection slot. Does nothing without
     * the service or a plugin connection. Only one command runs at a time: permit K is taken
     * before sending and is released here only when sending fails.
     */
    public final void requestMeasurement(boolean advanced) {
        if (this.antService == null)
            return;

        if (advanced) {
            DeviceManager.DeviceConnection connection = this.antService.deviceManager.connections[0];
            if (connection != null && connection.hasPcc()) {
                AntPlusWeightScalePcc pcc = (AntPlusWeightScalePcc) connection.pcc;
                WeightScaleMeasurementListener listener = new WeightScaleMeasurementListener(this.antService);
                AntPlusWeightScalePcc.UserProfile userProfile = new AntPlusWeightScalePcc.UserProfile();
                userProfile.g = 4;
                userProfile.e = 46;
                userProfile.d = AntPlusWeightScalePcc.b_2.MALE;
                userProfile.f = 190;
                // A pcc.t of 0 is reported to the listener as a plugin service version failure,
                // and nothing is sent.
                if (pcc.t == 0) {
                    listener.a(0L, null, AntPlusWeightScalePcc.g.FAIL_PLUGINS_SERVICE_VERSION, null);
                }
                else if (!pcc.K.tryAcquire()) {
                    b.c.a.a.c.a.a.b("AntPlusWeightScalePcc",
                            "Cmd requestAdvancedMeasurement failed to start because a local command is still processing.");
                }
                else {
                    // The listener is installed before the send so the reply has a receiver.
                    pcc.H = listener;
                    Message request = Message.obtain();
                    request.what = 20002;
                    Bundle params = new Bundle();
                    params.putParcelable("parcelable_UserProfile", userProfile);
                    request.setData(params);
                    Message response = pcc.s(request);
                    // A null reply means the send failed. The permit is returned so later requests
                    // can start.
                    if (response == null) {
                        b.c.a.a.c.a.a.b("AntPlusWeightScalePcc",
                                "Cmd requestAdvancedMeasurement died in sendPluginCommand()");
                        pcc.K.release();
                    }
                    else {
                        // A non-zero arg1 is a failure code. The permit is returned, then the
                        // exception leaves this method and the click handler.
                        if (response.arg1 != 0) {
                            b.c.a.a.c.a.a.b("AntPlusWeightScalePcc",
                                    "Cmd requestAdvancedMeasurement failed with code " + response.arg1);
                            pcc.K.release();
                            throw new RuntimeException("requestAdvancedMeasurement cmd failed internally");
                        }
                        // The reply goes back to the Message pool once it has been read.
                        response.recycle();
                    }
                }
            }
        }
        else {
            DeviceManager.DeviceConnection connection = this.antService.deviceManager.connections[0];
            if (connection != null && connection.hasPcc()) {
                AntPlusWeightScalePcc pcc = (AntPlusWeightScalePcc) connection.pcc;
                WeightScaleStatusListener listener = new WeightScaleStatusListener(this.antService);
                // Same one-command rule and failure handling as the advanced request, but with no
                // user profile.
                if (!pcc.K.tryAcquire()) {
                    b.c.a.a.c.a.a.b("AntPlusWeightScalePcc",
                            "Cmd requestBasicMeasurement failed to start because a local command is still processing.");
                }
                else {
                    pcc.G = listener;
                    Message request = Message.obtain();
                    request.what = 20001;
                    Message response = pcc.s(request);
                    if (response == null) {
                        b.c.a.a.c.a.a.b("AntPlusWeightScalePcc",
                                "Cmd requestBasicMeasurement died in sendPluginCommand()");
                        pcc.K.release();
                    }
                    else {
                        if (response.arg1 != 0) {
                            b.c.a.a.c.a.a.b("AntPlusWeightScalePcc",
                                    "Cmd requestBasicMeasurement failed with code " + response.arg1);
                            pcc.K.release();
                            throw new RuntimeException("requestBasicMeasurement cmd failed internally");
                        }
                        response.recycle();
                    }
                }
            }
        }
    }
}
