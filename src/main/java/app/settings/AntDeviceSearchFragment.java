/*
 * Runs a preference dialog in which the user scans for one ANT+ sensor of the type held by the
 * bound AntDevicePreference. The user can then keep the number found, clear it, or leave it as it
 * was. The search button starts an asynchronous scan through the ANT plugin library using the
 * nested callback object, which posts its results to the UI thread, where they update the shown
 * number and the status line. The click handlers, the callback and resetSearchUi share the
 * volatile searching flag and the scan controller. Nothing is written until onDialogClosed, which
 * persists a changed number only on a positive close.
 */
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

import app.zalreto.environment.EnvironmentPlugin;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.goebl.myworkouts.preferences.AntDevicePreference;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;
import i.v.v;

import org.myworkouts.R;

/**
 * A dialog fragment which allows the user to search for an ANT+ device and
 * chose one of the available device numbers.
 */
public class AntDeviceSearchFragment extends PreferenceDialogFragmentCompat {
    private static final String TAG = "app-ADFD";

    public TextView deviceNrText;
    public TextView statusText;
    public Button searchButton;
    public View waitView;

    /**
     * Short type code taken from the preference's deviceAttribute; the search listener matches it
     * against HRM, CAD, S_C, SPD, ENV, WGT and SDM to pick which plugin to scan with.
     */
    public String antDeviceType;

    /**
     * Written on the UI thread and read in the scan callbacks, hence volatile; each callback
     * returns at once when it is false, so results arriving after a stop or a close are dropped.
     */
    public volatile boolean searching;
    public volatile AsyncScanController scanController;

    /**
     * deviceNr is the number currently shown and the candidate for saving, while savedDeviceNr is
     * the value loaded in onBindDialogView, used both to detect a change and to undo one.
     */
    public String deviceNr;
    public String savedDeviceNr;

    /**
     * Starts or stops searching for an ANT+ device.
     */
    public final View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // resetSearchUi(true) closes the running scan and puts the saved number back before
            // the status reports the cancellation.
            if (searching) { // stop scanning
                resetSearchUi(true);
                statusText.setText(R.string.search_device_status_cancelled);
            } else { // start scanning
                // "<?>" marks "no device". onDialogClosed stores it as "0", and onBindDialogView
                // shows a stored "0" as "<?>" again, so the two stay in step.
                deviceNr = "<?>"; // unknown yet
                deviceNrText.setText(deviceNr);
                searchButton.setText(R.string.button_search_device_stop);
                waitView.setVisibility(View.VISIBLE);
                statusText.setText(R.string.search_device_status_searching);
                searching = true;

                AnalyticsTracker.getInstance().sendEvent(
                        AnalyticsEvent.ScanForSensor,
                        StringUtils.newBuilder("ANT:").append(antDeviceType).toString());

                final Context context = getContext();
                // A scan is requested only while the fragment has a context; the returned
                // controller is kept so resetSearchUi can close it later.
                if (context != null) {
                    try {
                        if ("HRM".equals(antDeviceType)) {
                            scanController = AntPluginPcc.requestAsyncScanController(context, 0, new AntPlusHeartRatePcc(), scanCallback);
                        }
                        // CAD and S_C search for cadence sensors, SPD for speed sensors.
                        if ("CAD".equals(antDeviceType) || "S_C".equals(antDeviceType)) {
                            scanController = AntPluginPcc.requestAsyncScanController(context, 0, new AntPlusBikeCadencePcc(), scanCallback);
                        }
                        if ("SPD".equals(antDeviceType)) {
                            scanController = AntPluginPcc.requestAsyncScanController(context, 0, new AntPlusBikeSpeedDistancePcc(), scanCallback);
                        }
                        if ("ENV".equals(antDeviceType)) {
                            scanController = AntPluginPcc.requestAsyncScanController(context, 0, new EnvironmentPlugin(), scanCallback);
                        }
                        if ("WGT".equals(antDeviceType)) {
                            scanController = AntPluginPcc.requestAsyncScanController(context, 0, new AntPlusWeightScalePcc(), scanCallback);
                        }
                        if ("SDM".equals(antDeviceType)) {
                            scanController = AntPluginPcc.requestAsyncScanController(context, 0, new AntPlusStrideSdmPcc(), scanCallback);
                        }
                    } catch (Exception e) {
                        String devicePrints = "scanForDevice failed e=" + e;
                        Log.e(TAG, devicePrints, e);
                        AnalyticsTracker.getInstance().sendException(TAG, devicePrints);
                        Toast.makeText(getContext(), R.string.toast_scan_sensor_failed, Toast.LENGTH_LONG).show();
                        resetSearchUi(true);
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
            final Context context = getContext();
            // Forgetting is not offered while a search is running, so the cleared number cannot
            // race with a search result.
            if (!searching && context != null) {
                Log.w(TAG, "show alert forget dev");
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.confirm_forget_device);
                builder.setCancelable(true);
                final DialogInterface.OnClickListener listener = (dialog, which) -> {
                    // Only the positive button clears the number and both buttons dismiss. Nothing
                    // is persisted until onDialogClosed runs with a positive result.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deviceNr = "<?>";
                        deviceNrText.setText(deviceNr);
                    }
                    i.v.v.dismissOwnDialog(dialog);
                };
                builder.setPositiveButton(android.R.string.yes, listener);
                builder.setNegativeButton(android.R.string.cancel, listener);
                builder.show();
            }
        }
    };

    /**
     * Returns the dialog to idle. The controller is closed only while a search is marked running,
     * and searching is cleared first so late callbacks return early. With restoreText true the
     * shown number reverts to savedDeviceNr; with false the current deviceNr, such as a number
     * just found, is kept.
     */
    public final void resetSearchUi(final boolean restoreText) {
        if (searching) {
            searching = false;
            if (scanController != null) {
                scanController.closeScanController();
                scanController = null;
            }
        }
        waitView.setVisibility(View.INVISIBLE);
        searchButton.setText(R.string.button_search_device_start);
        if (restoreText) {
            deviceNr = savedDeviceNr;
            deviceNrText.setText(String.valueOf(savedDeviceNr));
        }
    }

    /**
     * One receiver serves scans for every device type; each UI update is posted with
     * runOnUiThread, so it happens only when the context is an Activity.
     */
    public class ScanCallback2 implements AntPlusBikeSpdCadCommonPcc.IBikeSpdCadAsyncScanResultReceiver, AsyncScanController.IAsyncScanResultReceiver {

        /**
         * The found-sensor analytics event is sent from the callback itself, before the posted UI
         * update runs.
         */
        public void onSearchResult(final AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
            if (!searching) {
                return;
            }
            Runnable runnable = () -> handleDeviceFound(deviceFound);
            Context context = getContext();
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(runnable);
            }

            AnalyticsTracker.getInstance().sendEvent(
                    AnalyticsEvent.SensorFound,
                    StringUtils.newBuilder("ANT:").append(antDeviceType).toString());
        }

        public void handleDeviceFound(final AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
            // searching is checked again on the UI thread because a stop, or an earlier result,
            // may have been handled between posting and running, so only the first result is
            // taken.
            if (!searching) {
                return;
            }
            // restoreText is false here, so the number set below is not replaced by the saved one.
            stopSearch(AntDeviceSearchFragment.this, false);
            String devicePrints = "device found " +
                    deviceFound + "; deviceType=" + deviceFound.getAntDeviceNumber() +
                    "; name=" + deviceFound.getDeviceDisplayName() +
                    "; transType=" + deviceFound.getTransmissionType() +
                    "; supportsRSSI=" + deviceFound.supportsRssi();
            // Shown only; it is persisted in onDialogClosed when the dialog is confirmed.
            deviceNr = String.valueOf(deviceFound.getAntDeviceNumber());
            deviceNrText.setText(deviceNr);
            statusText.setText(R.string.search_device_status_success);
        }


        @SuppressLint("SetTextI18n")
        public void onSearchStopped(final RequestAccessResult searchStopReason) {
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
                        Toast.makeText(getContext(), "Failed: UNRECOGNIZED. Upgrade Required?",
                                Toast.LENGTH_LONG).show();
                        statusText.setText("UNRECOGNIZED");
                        break;
                    default:
                        statusText.setText(
                                "UNKNOWN");
                        break;
                }
            };
            Context context = getContext();
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(runnable);
            }
            // The analytics message is "ANT:" followed by the reason's name, or "ANT: null" when
            // no reason was given.
            final String msg = searchStopReason != null
                    ? StringUtils.newBuilder("ANT:").append(searchStopReason.name()).toString()
                    : "ANT: null";
            AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.ScanForSensorFailed, msg);
        }
    }

    /**
     * Offers to open the store page for the library that AntPluginPcc reports as missing; the
     * message text and openPlayStore both ask it for that library.
     */
    public static void showDependencyDialog(final AntDeviceSearchFragment fragment) {
        Log.w(TAG, "show alert ant dep");
        final Context context = fragment.getContext();
        if (context != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.dependency_missing);
            builder.setMessage(context.getString(R.string.goto_store_text, AntPluginPcc.getMissingDependencyName()));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.goto_store, (dialog, which) -> openPlayStore(context, dialog, which));
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) ->
                    v.dismissOwnDialog(dialog)
            );
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public static void openPlayStore(final Context context, final DialogInterface dialog,
                                     final int which) {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(StringUtils.newBuilder("market://details?id=").append(AntPluginPcc.getMissingDependencyPackageName()).toString()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            Toast.makeText(context, "Google Play not installed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The single receiver passed to every requestAsyncScanController call made by this fragment.
     */
    public final ScanCallback2 scanCallback = new ScanCallback2();


    /**
     * Stores the preference key under "key", the argument PreferenceDialogFragmentCompat reads to
     * look up its preference through the target fragment; the caller must also set that target
     * before showing the dialog.
     */
    public static AntDeviceSearchFragment forDevice(String dev) {
        Bundle args = new Bundle();
        args.putString("key", dev);
        AntDeviceSearchFragment f = new AntDeviceSearchFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initial number and device type code come from the preference; onBindDialogView replaces
        // deviceNr again with the stored value.
        deviceNr = ((AntDevicePreference) getPreference()).deviceValue;
        antDeviceType = ((AntDevicePreference) getPreference()).deviceAttribute;
    }

    @Override
    public void onBindDialogView(View v) {
        super.onBindDialogView(v);
        deviceNrText = (TextView) v.findViewById(R.id.textDeviceNr);
        statusText = (TextView) v.findViewById(R.id.textStatus);
        TextView forget = (TextView) v.findViewById(R.id.labelDeviceNr);
        forget.setOnClickListener(forgetClickListener);

        final AntDevicePreference pref = (AntDevicePreference) getPreference();
        String value = pref.getSharedPreferences().getString(pref.getKey(), null);
        // A stored "0", or a value v.isEmpty accepts, is shown as "<?>"; for example, stored "0"
        // shows "<?>", while stored "4321" shows "4321".
        deviceNr = (i.v.v.isEmpty(value) || "0".equals(value)) ? "<?>" : value;
        // Baseline for onDialogClosed's change check and for restoring the text on cancel.
        savedDeviceNr = deviceNr;
        deviceNrText.setText(savedDeviceNr);

        waitView = v.findViewById(R.id.wait);
        searchButton = (Button) v.findViewById(R.id.buttonSearchDevice);
        searchButton.setOnClickListener(searchClickListener);
    }

    /**
     * Static wrapper over resetSearchUi, called from the callback with the outer instance.
     */
    public static void stopSearch(final AntDeviceSearchFragment toBeStoppedFragment, final boolean restoreText) {
        toBeStoppedFragment.resetSearchUi(restoreText);
    }


    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Saves only on a positive close with a number that differs from the loaded one, and "<?>"
        // or an empty value is stored as "0". For example, a loaded 4321 that is then forgotten
        // persists "0", and a loaded "<?>" followed by a found 4321 persists "4321". The search
        // stops without restoring the text, and nothing is persisted if the change listener
        // rejects the value.
        if (positiveResult && !savedDeviceNr.equals(deviceNr)) { // new value set
            if ("<?>".equals(deviceNr) || v.isEmpty(deviceNr)) {
                deviceNr = "0";
            }
            resetSearchUi(false);
            if (getPreference().callChangeListener(deviceNr)) {
                // persist the value
                ((AntDevicePreference) getPreference()).persistString((null != deviceNr) ? deviceNr : "0");
            }
        } else {
            // Any other close stops the search and shows the loaded number again.
            resetSearchUi(true);
        }
    }
}
