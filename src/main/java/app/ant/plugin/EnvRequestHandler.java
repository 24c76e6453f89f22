package app.ant.plugin;

import app.ant.plugin.AntPluginServiceBase.DeviceConnection;
import app.zalreto.environment.c;
import b.c.a.a.a.a.f.d;
import app.search.b_2;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class EnvRequestHandler implements b_2.e {

    public final ZalreToPluginService service;
    public final DeviceConnection device;
    public final int deviceNumber;

    public EnvRequestHandler(ZalreToPluginService service, final DeviceConnection device, final int deviceNumber) {
        this.service = service;
        this.device = device;
        this.deviceNumber = deviceNumber;
    }

    @Override
    public void a(b_2 _result, d resultCode, b.c.a.a.a.a.f.b_2 initialDeviceState) {
        c pcc = (c) _result;
        if (resultCode == d.SUCCESS) {
            service.onDeviceConnected(device, deviceNumber, pcc);
            // ENV state changes are recorded but never logged by DeviceStateListener. Connection
            // and failure messages still go through onDeviceConnected and reportError.
            ZalreToPluginService.configureEventsC(service, pcc);
        } else {
            service.reportError(device, resultCode);
        }
    }

}
