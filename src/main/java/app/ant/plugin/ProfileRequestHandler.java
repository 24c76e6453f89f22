package app.ant.plugin;

import app.ant.plugin.AntPluginServiceBase.DeviceConnection;
import app.zalreto.environment.a;
import b.c.a.a.a.a.f.d;
import app.search.b_2;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class ProfileRequestHandler implements b_2.e {

    public final ZalreToPluginService service;
    public final DeviceConnection device;
    public final int deviceNumber;

    public ProfileRequestHandler(ZalreToPluginService service, final DeviceConnection device, final int deviceNumber) {
        this.service = service;
        this.device = device;
        this.deviceNumber = deviceNumber;
    }

    @Override
    public void a(b_2 _result, d resultCode, b.c.a.a.a.a.f.b_2 initialDeviceState) {
        b.c.a.a.a.a.b_2 scale = (b.c.a.a.a.a.b_2) _result;
        if (resultCode == d.SUCCESS) {
            service.onDeviceConnected(device, deviceNumber, scale);
            // This runs before the second request so the primary connection is stored first. The
            // second request uses the number scale.d() reports and the same DeviceConnection, and
            // its handle lands in secondaryLink for close().
            ZalreToPluginService.configureSpeedEvents(service, 4, scale);
            // also connect the second sensor of the combined device
            device.secondaryLink = a.x(service, scale.d(), 0, true, new BodyScaleConnectionListener(service, device), service.new DeviceStateListener(device));
        } else {
            service.reportError(device, resultCode);
        }
    }

}
