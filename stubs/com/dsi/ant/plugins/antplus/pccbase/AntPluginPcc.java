/*
 * Stand-in for AntPluginPcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no
 * registry here serves: the base of a connection to one ANT+ sensor through the ANT+ plugin
 * service. There is no ANT radio here, so the stand-in answers access requests and searches
 * itself, on the main thread: without the ANT radio service (package com.dsi.ant.service.socket)
 * the answer is DEPENDENCY_NOT_INSTALLED; with it, the sensors in range are the device numbers a
 * test puts into devicesInRange (none in range: a request ends in SEARCH_TIMEOUT).
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.List;

public abstract class AntPluginPcc {

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    static final String RADIO_SERVICE_PACKAGE = "com.dsi.ant.service.socket";
    static final String RADIO_SERVICE_NAME = "ANT Radio Service";

    /** Device numbers of the sensors in range; a test fills it (any sensor type). */
    public static final List<Integer> devicesInRange = new ArrayList<>();

    private static String missingDependencyName;
    private static String missingDependencyPackageName;

    int antDeviceNumber;
    DeviceState currentState = DeviceState.DEAD;

    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    public String getDeviceName() {
        return "ANT+ sensor " + antDeviceNumber;
    }

    public DeviceState getCurrentDeviceState() {
        return currentState;
    }

    public void releaseAccess() {
        currentState = DeviceState.DEAD;
    }

    public void reportError(String message) {
        Log.e("AntPluginPcc", message);
    }

    public static String getMissingDependencyName() {
        return missingDependencyName;
    }

    public static String getMissingDependencyPackageName() {
        return missingDependencyPackageName;
    }

    public static <T extends AntPluginPcc> PccReleaseHandle requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, final T pcc, final IPluginAccessResultReceiver<T> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        final PccReleaseHandle handle = new PccReleaseHandle(pcc);
        final boolean radio = isRadioServiceInstalled(context);
        final int found = antDeviceNumber != 0
                ? (devicesInRange.contains(antDeviceNumber) ? antDeviceNumber : -1)
                : (devicesInRange.isEmpty() ? -1 : devicesInRange.get(0));
        post(() -> {
            if (handle.closed) return;
            if (!radio) {
                resultReceiver.onResultReceived(null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD);
            } else if (found < 0) {
                resultReceiver.onResultReceived(null, RequestAccessResult.SEARCH_TIMEOUT, DeviceState.DEAD);
            } else {
                pcc.antDeviceNumber = found;
                pcc.currentState = DeviceState.TRACKING;
                resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
            }
        });
        return handle;
    }

    public static <T extends AntPluginPcc> AsyncScanController<T> requestAsyncScanController(Context context,
            int searchProximityThreshold, T pcc, AsyncScanController.IAsyncScanResultReceiver receiver) {
        final AsyncScanController<T> controller = new AsyncScanController<>(receiver);
        final boolean radio = isRadioServiceInstalled(context);
        final List<Integer> found = new ArrayList<>(devicesInRange);
        post(() -> controller.report(radio, found));
        return controller;
    }

    static boolean isRadioServiceInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(RADIO_SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            missingDependencyName = RADIO_SERVICE_NAME;
            missingDependencyPackageName = RADIO_SERVICE_PACKAGE;
            return false;
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
