package app.ant.plugin;

import app.ant.plugin.AntPluginServiceBase.DeviceConnection;
import b.c.a.a.a.a.f.d;
import app.search.b_2;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class CadenceRequestHandler implements b_2.e {

    public final ZalreToPluginService service;
    public final DeviceConnection device;
    public final int deviceNumber;

    public CadenceRequestHandler(ZalreToPluginService service, final DeviceConnection device, final int deviceNumber) {
        this.service = service;
        this.device = device;
        this.deviceNumber = deviceNumber;
    }

    /**
     * Same order as the other handlers: onDeviceConnected stores the connection before
     * configureEventsD runs. Failures only mark the state UNRECOGNIZED and log it.
     */
    @Override
    public void a(b_2 _result, d resultCode, b.c.a.a.a.a.f.b_2 initialDeviceState) {
        b.c.a.a.a.a.d pcc = (b.c.a.a.a.a.d) _result;
        if (resultCode == d.SUCCESS) {
            service.onDeviceConnected(device, deviceNumber, pcc);
            ZalreToPluginService.configureEventsD(service, pcc);
        } else {
            service.reportError(device, resultCode);
        }
    }

}
