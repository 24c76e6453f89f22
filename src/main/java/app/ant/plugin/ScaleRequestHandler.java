/*
 * Receives the result of a bike speed plugin access request. On success it records the connection
 * with the searched device number, then subscribes speed events under channel number 5. Unlike
 * ProfileRequestHandler, it starts no second cadence request. On failure it passes the result code
 * to reportError.
 */
package app.ant.plugin;

import app.ant.plugin.AntPluginServiceBase.DeviceConnection;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class ScaleRequestHandler implements AntPluginPcc.IPluginAccessResultReceiver {

    public final ZalreToPluginService service;
    public final DeviceConnection device;
    public final int deviceNumber;

    public ScaleRequestHandler(ZalreToPluginService service, final DeviceConnection device, final int deviceNumber) {
        this.service = service;
        this.device = device;
        this.deviceNumber = deviceNumber;
    }

    @Override
    public void onResultReceived(AntPluginPcc _result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
        AntPlusBikeSpeedDistancePcc scale = (AntPlusBikeSpeedDistancePcc) _result;
        if (resultCode == RequestAccessResult.SUCCESS) {
            // The connection is stored before the subscription, so the pcc is set when the first
            // events arrive.
            service.onDeviceConnected(device, deviceNumber, scale);
            ZalreToPluginService.subscribeSpeedEvents(service, 5, scale);
        } else {
            service.reportError(device, resultCode);
        }
    }

}
