/*
 * Stand-in for AsyncScanController of the ANT+ plugin library (com.dsi.ant.plugins.antplus), which
 * no registry here serves: a running search for sensors. It reports each device number of
 * AntPluginPcc.devicesInRange once (DEPENDENCY_NOT_INSTALLED without the ANT radio service) and
 * reports nothing after closeScanController().
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.List;

public class AsyncScanController<T extends AntPluginPcc> {

    public interface IAsyncScanResultReceiver {
        void onSearchStopped(RequestAccessResult reason);

        void onSearchResult(AsyncScanResultDeviceInfo deviceFound);
    }

    public static class AsyncScanResultDeviceInfo {
        final int antDeviceNumber;

        AsyncScanResultDeviceInfo(int antDeviceNumber) {
            this.antDeviceNumber = antDeviceNumber;
        }

        public int getAntDeviceNumber() {
            return antDeviceNumber;
        }

        public String getDeviceDisplayName() {
            return "ANT+ sensor " + antDeviceNumber;
        }

        /** Not known without a radio. */
        public int getTransmissionType() {
            return 0;
        }

        public boolean supportsRssi() {
            return false;
        }
    }

    final IAsyncScanResultReceiver receiver;
    volatile boolean closed;

    AsyncScanController(IAsyncScanResultReceiver receiver) {
        this.receiver = receiver;
    }

    void report(boolean radioServiceInstalled, List<Integer> found) {
        if (closed) return;
        if (!radioServiceInstalled) {
            closed = true;
            receiver.onSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
            return;
        }
        for (int number : found) {
            if (closed) return;
            receiver.onSearchResult(new AsyncScanResultDeviceInfo(number));
        }
    }

    public void closeScanController() {
        closed = true;
    }
}
