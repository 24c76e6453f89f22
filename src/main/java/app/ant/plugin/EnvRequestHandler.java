/*
 * Receives the result of an environment plugin access request. On success it records the
 * connection with the searched device number, then subscribes environment events. On failure it
 * passes the result code to reportError.
 */
package app.ant.plugin;

import app.ant.plugin.AntPluginServiceBase.DeviceConnection;
import app.zalreto.environment.EnvironmentPlugin;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class EnvRequestHandler implements AntPluginPcc.IPluginAccessResultReceiver {

    public final ZalreToPluginService service;
    public final DeviceConnection device;
    public final int deviceNumber;

    public EnvRequestHandler(ZalreToPluginService service, final DeviceConnection device, final int deviceNumber) {
        this.service = service;
        this.device = device;
        this.deviceNumber = deviceNumber;
    }

    @Override
    public void onResultReceived(AntPluginPcc _result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
        EnvironmentPlugin pcc = (EnvironmentPlugin) _result;
        if (resultCode == RequestAccessResult.SUCCESS) {
            // The connection is stored before the subscription, so events that arrive at once find
            // the pcc already set.
            service.onDeviceConnected(device, deviceNumber, pcc);
            ZalreToPluginService.subscribeEnvironmentEvents(service, pcc);
        } else {
            service.reportError(device, resultCode);
        }
    }

}
