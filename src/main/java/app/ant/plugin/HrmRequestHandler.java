/*
 * Receives the result of a stride-based speed and distance (SDM) plugin access request. On success
 * it records the connection with the searched device number, then subscribes SDM events. On
 * failure it passes the result code to reportError.
 */
package app.ant.plugin;

import app.ant.plugin.AntPluginServiceBase.DeviceConnection;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class HrmRequestHandler implements AntPluginPcc.IPluginAccessResultReceiver {

    public final ZalreToPluginService service;
    public final DeviceConnection device;
    /**
     * The number the request searched with; onDeviceConnected saves the pcc's own number if the
     * two differ.
     */
    public final int deviceNumber;

    public HrmRequestHandler(ZalreToPluginService service, final DeviceConnection device, final int deviceNumber) {
        this.service = service;
        this.device = device;
        this.deviceNumber = deviceNumber;
    }

    @Override
    public void onResultReceived(AntPluginPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
        AntPlusStrideSdmPcc hrc = (AntPlusStrideSdmPcc) result;
        if (resultCode == RequestAccessResult.SUCCESS) {
            service.onDeviceConnected(device, deviceNumber, hrc);
            ZalreToPluginService.subscribeSdmEvents(service, hrc);
        } else {
            service.reportError(device, resultCode);
        }
    }

}
