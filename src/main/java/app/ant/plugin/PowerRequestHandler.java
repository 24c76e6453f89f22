/*
 * Receives the result of a bike cadence plugin access request. On success it records the
 * connection with the searched device number, then subscribes cadence events under channel number
 * 2. On failure it passes the result code to reportError.
 */
package app.ant.plugin;

import app.ant.plugin.AntPluginServiceBase.DeviceConnection;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class PowerRequestHandler implements AntPluginPcc.IPluginAccessResultReceiver {

    public final ZalreToPluginService service;
    public final DeviceConnection device;
    public final int deviceNumber;

    public PowerRequestHandler(ZalreToPluginService service, final DeviceConnection device, final int deviceNumber) {
        this.service = service;
        this.device = device;
        this.deviceNumber = deviceNumber;
    }

    @Override
    public void onResultReceived(AntPluginPcc _result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
        AntPlusBikeCadencePcc pcc = (AntPlusBikeCadencePcc) _result;
        if (resultCode == RequestAccessResult.SUCCESS) {
            service.onDeviceConnected(device, deviceNumber, pcc);
            // The connection is stored before the subscription, so the pcc is set when the first
            // events arrive.
            ZalreToPluginService.subscribeCadenceEvents(service, 2, pcc);
        } else {
            service.reportError(device, resultCode);
        }
    }

}
