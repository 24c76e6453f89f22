package app.ant.plugin;

import app.ant.plugin.AntPluginServiceBase.DeviceConnection;
import app.zalreto.environment.e;
import b.c.a.a.a.a.f.d;
import app.search.b_2;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class HrmRequestHandler implements b_2.e {

    public final ZalreToPluginService service;
    public final DeviceConnection device;
    public final int deviceNumber;

    public HrmRequestHandler(ZalreToPluginService service, final DeviceConnection device, final int deviceNumber) {
        this.service = service;
        this.device = device;
        this.deviceNumber = deviceNumber;
    }

    /**
     * On success the device is registered first, so its pcc and TRACKING state are stored before
     * events are configured. Any other result code only goes to reportError.
     */
    @Override
    public void a(b_2 result, d resultCode, b.c.a.a.a.a.f.b_2 initialDeviceState) {
        e hrc = (e) result;
        if (resultCode == d.SUCCESS) {
            service.onDeviceConnected(device, deviceNumber, hrc);
            ZalreToPluginService.configureEventsE(service, hrc);
        } else {
            service.reportError(device, resultCode);
        }
    }

}
