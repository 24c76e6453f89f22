package app.ant.plugin;

import app.ant.plugin.AntPluginServiceBase.DeviceConnection;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class ProfileRequestHandler implements AntPluginPcc.IPluginAccessResultReceiver {

    public final ZalreToPluginService service;
    public final DeviceConnection device;
    public final int deviceNumber;

    public ProfileRequestHandler(ZalreToPluginService service, final DeviceConnection device, final int deviceNumber) {
        this.service = service;
        this.device = device;
        this.deviceNumber = deviceNumber;
    }

    @Override
    public void onResultReceived(AntPluginPcc _result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
        AntPlusBikeSpeedDistancePcc scale = (AntPlusBikeSpeedDistancePcc) _result;
        if (resultCode == RequestAccessResult.SUCCESS) {
            service.onDeviceConnected(device, deviceNumber, scale);
            // This runs before the second request so the primary connection is stored first. The
            // second request uses the number scale.getAntDeviceNumber() reports and the same
            // DeviceConnection, and its handle lands in secondaryLink for close().
            ZalreToPluginService.subscribeSpeedEvents(service, 4, scale);
            // also connect the second sensor of the combined device
            device.secondaryLink = AntPlusBikeSpdCadCommonPcc.requestAccess(service, scale.getAntDeviceNumber(), 0, true, new AntPlusBikeCadencePcc(), new BodyScaleConnectionListener(service, device), service.new DeviceStateListener(device));
        } else {
            service.reportError(device, resultCode);
        }
    }

}
