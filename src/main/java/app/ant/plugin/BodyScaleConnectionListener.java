/*
 * Receives the result of the second, cadence access request that ProfileRequestHandler starts for
 * a combined speed and cadence device. On success it stores the cadence pcc as the connection's
 * secondaryPcc and subscribes cadence events on channel 4. It does not call onDeviceConnected, so
 * the primary state and pcc stay as they are. On failure, reportError marks the whole shared
 * connection UNRECOGNIZED.
 */
package app.ant.plugin;

import app.ant.plugin.AntPluginServiceBase.DeviceConnection;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class BodyScaleConnectionListener implements AntPluginPcc.IPluginAccessResultReceiver {

    public final ZalreToPluginService service;
    public final DeviceConnection device;

    public BodyScaleConnectionListener(ZalreToPluginService service, final DeviceConnection device) {
        this.service = service;
        this.device = device;
    }

    @Override
    public void onResultReceived(AntPluginPcc _result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
        AntPlusBikeCadencePcc sensor = (AntPlusBikeCadencePcc) _result;
        if (resultCode == RequestAccessResult.SUCCESS) {
            if (sensor == null) {
                device.failureCount = 0;
            }
            device.secondaryPcc = sensor;
            final int channelNumber = 4;
            ZalreToPluginService.subscribeCadenceEvents(service, channelNumber, sensor);
        } else {
            service.reportError(device, resultCode);
        }
    }

}
