package app.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsTracker;
import app.util.StringUtils;
import app.workout.support.AnalyticsEvent;

import app.search.b_2;

import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.goebl.myworkouts.preferences.AntDevicePreference;

import i.b.k.k_2;
import i.s.e;
import i.v.v;

import org.myworkouts.R;

/**
 * A dialog fragment which allows the user to search for an ANT+ device and
 * chose one of the available device numbers.
 */
public class AntDeviceSearchFragment extends e {
    private static final String TAG = "app-ADFD";

    public TextView deviceNrText;
    public TextView statusText;
    public Button searchButton;
    public View waitView;

    public String antDeviceType;

    /**
     * Written on the UI thread and read by scan callbacks, which post their UI work through
     * runOnUiThread, hence volatile.
     */
    public volatile boolean searching;
    public volatile AsyncScanController scanController;

    public String deviceNr;
    public String savedDeviceNr;

    /**
     * Starts or stops searching for an ANT+ device.
     */
    public final View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (searching) { // stop scanning
                resetSearchUi(true);
                statusText.setText(R.string.search_device_status_cancelled);
            } else { // start scanning
                // "<?>" marks "no device". f1 stores it as "0", and d1 shows a stored "0" as "<?>"
                // again, so the two stay in step.
                deviceNr = "<?>"; // unknown yet
                deviceNrText.setText(deviceNr);
                searchButton.setText(R.string.button_search_device_stop);
                waitView.setVisibility(View.VISIBLE);
                statusText.setText(R.string.search_device_status_searching);
                searching = true;

                AnalyticsTracker.getInstance().sendEvent(
                        AnalyticsEvent.ScanForSensor,
                        StringUtils.newBuilder("ANT:").append(antDeviceType).toString());

                final Context context = A();
                if (context != null) {
                    try {
                        // At most one branch matches. A type not listed here starts no scan and
                        // leaves scanController null, while the UI stays in searching state until
                        // stopped.
                        if ("HRM".equals(antDeviceType)) {
                            scanController = b_2.m(context, 0, new b.c.a.a.a.a.d(), scanCallback);
                        }
                        // CAD and S_C share the cadence plugin with bool_IsCadencePcc true, and
                        // SPD uses false. The adapter becomes scanController so resetSearchUi can
                        // stop it.
                        if ("CAD".equals(antDeviceType) || "S_C".equals(antDeviceType)) {
                            b.c.a.a.a.a.a cadencePcc = new b.c.a.a.a.a.a();
                            b.c.a.a.a.b.c.a adapter = new b.c.a.a.a.b.c.a<>(scanCallback, cadencePcc);
                            Bundle args = new Bundle();
                            args.putBoolean("bool_IsCadencePcc", true);
                            b_2.q(context, 0,
                                    args, cadencePcc, adapter);
                            scanController = adapter;
                        }
                        if ("SPD".equals(antDeviceType)) {
                            b.c.a.a.a.a.b_2 cadencePcc = new b.c.a.a.a.a.b_2();
                            b.c.a.a.a.b.c.a adapter = new b.c.a.a.a.b.c.a<>(scanCallback, cadencePcc);
                            Bundle args = new Bundle();
                            args.putBoolean("bool_IsCadencePcc", false);
                            b_2.q(context, 0,
                                    args, cadencePcc, adapter);
                            scanController = adapter;
                        }
                        if ("ENV".equals(antDeviceType)) {
                            scanController = b_2.m(context, 0, new b.c.a.a.a.a.c(), scanCallback);
                        }
                        if ("WGT".equals(antDeviceType)) {
                            scanController = b_2.m(context, 0, new AntPlusWeightScalePcc(), scanCallback);
                        }
                        if ("SDM".equals(antDeviceType)) {
                            scanController = b_2.m(context, 0, new b.c.a.a.a.a.e(), scanCallback);
                        }
                    } catch (Exception e) {
                        String devicePrints = "scanForDevice failed e=" + e;
                        Log.e(TAG, devicePrints, e);
                        AnalyticsTracker.getInstance().sendException(TAG, devicePrints);
                        Toast.makeText(A(), R.string.toast_scan_sensor_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Shows a AlertDialog to confirm and reset the device number back to <?>
     * when the label of the device number is clicked.
     */
    public final View.OnClickListener forgetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = A();
            // Ignored while searching, so a scan result cannot race with the reset.
            if (!searching && context != null) {
                Log.w(TAG, "show alert forget dev");
                final k_2.a builder = new k_2.a(context);
                builder.e(R.string.confirm_forget_device);
                builder.b(true);
                final DialogInterface.OnClickListener listener = (dialog, which) -> {
                    // Only the positive button clears the number and both buttons dismiss. Nothing
                    // is persisted until f1 runs with a positive result.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deviceNr = "<?>";
                        deviceNrText.setText(deviceNr);
                    }
                    v.t1(dialog);
                };
                builder.l(android.R.string.yes, listener);
                builder.h(android.R.string.cancel, listener);
                builder.s();
            }
        }
    };

    /**
     * Clears searching before stopping the controller so that scan callbacks arriving meanwhile
     * see false and return early. The controller is nulled so a second call does not stop it
     * again. With restoreText, savedDeviceNr (the value shown when the dialog opened) is put back.
     */
    public final void resetSearchUi(final boolean restoreText) {
        if (searching) {
            searching = false;
            if (scanController != null) {
                synchronized (scanController.d_3) {
                    scanController.b();
                }
                scanController = null;
            }
        }
        waitView.setVisibility(View.INVISIBLE);
        searchButton.setText(R.string.button_search_device_start);
        if (restoreText) {
            deviceNrText.setText(String.valueOf(savedDeviceNr));
        }
    }

    public class ScanCallback2 implements b.c.a.a.a.b.c.c_2, AsyncScanController.b_2 {

        public void c(final AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
            // Results arriving after the search was stopped or already succeeded are dropped.
            if (!searching) {
                return;
            }
            Runnable runnable = () -> handleDeviceFound(deviceFound);
            Context context = A();
            // Without an Activity the result is not shown, but the analytics event below is still
            // sent.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(runnable);
            }

            AnalyticsTracker.getInstance().sendEvent(
                    AnalyticsEvent.SensorFound,
                    StringUtils.newBuilder("ANT:").append(antDeviceType).toString());
        }

        public void handleDeviceFound(final AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
            // Stops first so further results are ignored. false keeps the text from being reset to
            // the saved number, since the found number is written next.
            stopSearch(AntDeviceSearchFragment.this, false);
            String devicePrints = "device found " +
                    deviceFound + "; deviceType=" + deviceFound.a() +
                    "; name=" + deviceFound.e.f +
                    "; transType=" + deviceFound.b() +
                    "; supportsRSSI=" + deviceFound.c();
            // Shown only; it is persisted in f1 when the dialog is confirmed.
            deviceNr = String.valueOf(deviceFound.a());
            deviceNrText.setText(deviceNr);
            statusText.setText(R.string.search_device_status_success);
        }


        @SuppressLint("SetTextI18n")
        public void d(final b.c.a.a.a.a.f.d searchStopReason) {
            if (!searching) {
                return;
            }
            Runnable runnable = () -> {
                stopSearch(AntDeviceSearchFragment.this, false);
                // the status text follows the ordinal of the stop reason
                switch (searchStopReason.ordinal()) {
                    case 0:
                        break;
                    case 1:
                        statusText.setText("USER_CANCELLED");
                        break;
                    case 2:
                        statusText.setText("CHANNEL_NOT_AVAILABLE");
                        break;
                    case 3:
                        statusText.setText("OTHER_FAILURE");
                        break;
                    case 4:
                        statusText.setText("DEPENDENCY_MISSING");
                        showDependencyDialog(AntDeviceSearchFragment.this);
                        break;
                    case 5:
                        statusText.setText("DEVICE_ALREADY_IN_USE");
                        break;
                    case 6:
                        statusText.setText("SEARCH_TIMEOUT");
                        break;
                    case 7:
                        statusText.setText("ALREADY_SUBSCRIBED");
                        break;
                    case 8:
                        statusText.setText("BAD_PARAMS");
                        break;
                    case 9:
                        statusText.setText("ADAPTER_NOT_DETECTED");
                        break;
                    case 10:
                        Toast.makeText(A(), "Failed: UNRECOGNIZED. Upgrade Required?",
                                Toast.LENGTH_LONG).show();
                        statusText.setText("UNRECOGNIZED");
                        break;
                    default:
                        statusText.setText(
                                "UNKNOWN");
                        break;
                }
            };
            Context context = A();
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(runnable);
            }
            // Sent whether or not the UI update could be posted.
            final String msg = searchStopReason != null
                    ? StringUtils.newBuilder("ANT:").append(searchStopReason.name()).toString()
                    : "ANT: null";
            AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.ScanForSensorFailed, msg);
        }
    }

    public static void showDependencyDialog(final AntDeviceSearchFragment fragment) {
        Log.w(TAG, "show alert ant dep");
        final Context context = fragment.A();
        if (context != null) {
            final k_2.a builder = new k_2.a(context);
            builder.p(R.string.dependency_missing);
            builder.f(context.getString(R.string.goto_store_text, b_2.C));
            builder.b(true);
            builder.l(R.string.goto_store, (dialog, which) -> openPlayStore(context, dialog, which));
            builder.h(android.R.string.cancel, (dialog, which) ->
                    v.t1(dialog)
            );
            final k_2 alertDialog = builder.a();
            alertDialog.show();
        }
    }

    /**
     * NEW_TASK lets the intent start from a context that is not an Activity.
     * ActivityNotFoundException means no app handles the market scheme.
     */
    public static void openPlayStore(final Context context, final DialogInterface dialog,
                                     final int which) {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(StringUtils.newBuilder("market://details?id=").append(b_2.B).toString()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            Toast.makeText(context, "Google Play not installed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Declared after the listeners that use it. This is fine because they read it only when
     * clicked, not when constructed.
     */
    public final ScanCallback2 scanCallback = new ScanCallback2();


    /**
     * The preference key travels in the arguments under "key".
     */
    public static AntDeviceSearchFragment forDevice(String dev) {
        Bundle args = new Bundle();
        args.putString("key", dev);
        AntDeviceSearchFragment f = new AntDeviceSearchFragment();
        f.L0(args);
        return f;
    }

    @Override
    public void b0(Bundle savedInstanceState) {
        super.b0(savedInstanceState);
        deviceNr = ((AntDevicePreference) b1()).deviceValue;
        antDeviceType = ((AntDevicePreference) b1()).deviceAttribute;
    }

    @Override
    public void d1(View v) {
        super.d1(v);
        deviceNrText = (TextView) v.findViewById(R.id.textDeviceNr);
        statusText = (TextView) v.findViewById(R.id.textStatus);
        TextView forget = (TextView) v.findViewById(R.id.labelDeviceNr);
        forget.setOnClickListener(forgetClickListener);

        final AntDevicePreference pref = (AntDevicePreference) b1();
        String value = pref.r().getString(pref.n, null);
        // A stored "0" means no device and is shown as "<?>".
        deviceNr = (i.v.v.I0(value) || "0".equals(value)) ? "<?>" : value;
        // Baseline for f1's change check and for restoring the text on cancel.
        savedDeviceNr = deviceNr;
        deviceNrText.setText(savedDeviceNr);

        waitView = v.findViewById(R.id.wait);
        searchButton = (Button) v.findViewById(R.id.buttonSearchDevice);
        searchButton.setOnClickListener(searchClickListener);
    }

    public static void stopSearch(final AntDeviceSearchFragment toBeStoppedFragment, final boolean restoreText) {
        toBeStoppedFragment.resetSearchUi(restoreText);
    }


    @Override
    public void f1(boolean positiveResult) {
        // Writes only on a positive close with a changed value. Example: stored "0" shows "<?>",
        // and "forget" yields "<?>" again, so nothing is written.
        if (positiveResult && !savedDeviceNr.equals(deviceNr)) { // new value set
            if ("<?>".equals(deviceNr) || v.I0(deviceNr)) {
                deviceNr = "0";
            }
            // The search is stopped before saving, keeping the new number on screen.
            resetSearchUi(false);
            if (b1().f(deviceNr)) {
                // persist the value
                ((AntDevicePreference) b1()).O((null != deviceNr) ? deviceNr : "0");
            }
        } else {
            resetSearchUi(true);
        }
    }
}
