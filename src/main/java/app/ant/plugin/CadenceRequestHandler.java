/*
 * Receives the result of a heart-rate plugin access request. On success it hands the
 * AntPlusHeartRatePcc and the searched device number to the service. On failure it passes the
 * result code to reportError.
 */
package app.ant.plugin;

import app.ant.plugin.AntPluginServiceBase.DeviceConnection;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class CadenceRequestHandler implements AntPluginPcc.IPluginAccessResultReceiver {

    public final ZalreToPluginService service;
    public final DeviceConnection device;
    /**
     * The number the request searched with; onDeviceConnected compares it with the pcc's own
     * number to decide whether to save the new one.
     */
    public final int deviceNumber;

    public CadenceRequestHandler(ZalreToPluginService service, final DeviceConnection device, final int deviceNumber) {
        this.service = service;
        this.device = device;
        this.deviceNumber = deviceNumber;
    }

    /**
     * Same order as the other handlers: onDeviceConnected stores the connection before
     * subscribeHeartRateEvents runs. Failures only mark the state UNRECOGNIZED and log it.
     */
    @Override
    public void onResultReceived(AntPluginPcc _result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
        AntPlusHeartRatePcc pcc = (AntPlusHeartRatePcc) _result;
        if (resultCode == RequestAccessResult.SUCCESS) {
            service.onDeviceConnected(device, deviceNumber, pcc);
            ZalreToPluginService.subscribeHeartRateEvents(service, pcc);
        } else {
            service.reportError(device, resultCode);
        }
    }

}
