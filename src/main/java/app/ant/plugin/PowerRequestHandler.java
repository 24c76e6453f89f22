package app.ant.plugin;

import app.ant.plugin.AntPluginServiceBase.DeviceConnection;
import app.zalreto.environment.a;
import b.c.a.a.a.a.f.d;
import app.search.b_2;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class PowerRequestHandler implements b_2.e {

    public final ZalreToPluginService service;
    public final DeviceConnection device;
    public final int deviceNumber;

    public PowerRequestHandler(ZalreToPluginService service, final DeviceConnection device, final int deviceNumber) {
        this.service = service;
        this.device = device;
        this.deviceNumber = deviceNumber;
    }

    @Override
    public void a(b_2 _result, d resultCode, b.c.a.a.a.a.f.b_2 initialDeviceState) {
        a pcc = (a) _result;
        if (resultCode == d.SUCCESS) {
            service.onDeviceConnected(device, deviceNumber, pcc);
            // Battery events go to channel 2 only after onDeviceConnected has stored the
            // connection. Other result codes go to reportError, which marks the state
            // UNRECOGNIZED.
            ZalreToPluginService.configureBatteryEvents(service, 2, pcc);
        } else {
            service.reportError(device, resultCode);
        }
    }

}
