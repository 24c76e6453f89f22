package app.ant.plugin;

import app.ant.plugin.AntPluginServiceBase.DeviceConnection;
import b.c.a.a.a.a.f.d;
import app.search.b_2;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class ScaleRequestHandler implements b_2.e {

    public final ZalreToPluginService service;
    public final DeviceConnection device;
    public final int deviceNumber;

    public ScaleRequestHandler(ZalreToPluginService service, final DeviceConnection device, final int deviceNumber) {
        this.service = service;
        this.device = device;
        this.deviceNumber = deviceNumber;
    }

    @Override
    public void a(b_2 _result, d resultCode, b.c.a.a.a.a.f.b_2 initialDeviceState) {
        b.c.a.a.a.a.b_2 scale = (b.c.a.a.a.a.b_2) _result;
        if (resultCode == d.SUCCESS) {
            service.onDeviceConnected(device, deviceNumber, scale);
            // Uses channel 5, while ProfileRequestHandler uses 4 for the same result type. No
            // second sensor is requested here.
            ZalreToPluginService.configureSpeedEvents(service, 5, scale);
        } else {
            service.reportError(device, resultCode);
        }
    }

}
