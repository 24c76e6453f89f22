package app.ant.plugin;

import app.ant.plugin.AntPluginServiceBase.DeviceConnection;
import app.zalreto.environment.a;
import b.c.a.a.a.a.f.d;
import app.search.b_2;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class BodyScaleConnectionListener implements b_2.e {

    public final ZalreToPluginService service;
    public final DeviceConnection device;

    public BodyScaleConnectionListener(ZalreToPluginService service, final DeviceConnection device) {
        this.service = service;
        this.device = device;
    }

    @Override
    public void a(b_2 _result, d resultCode, b.c.a.a.a.a.f.b_2 initialDeviceState) {
        a sensor = (a) _result;
        if (resultCode == d.SUCCESS) {
            if (sensor == null) {
                device.failureCount = 0;
            }
            // Fills only the secondary slot. onDeviceConnected is skipped, so the state, device
            // number and primary pcc keep what the first connection set. Events go to channel 4.
            device.secondaryPcc = sensor;
            final int channelNumber = 4;
            ZalreToPluginService.configureBatteryEvents(service, channelNumber, sensor);
        } else {
            service.reportError(device, resultCode);
        }
    }

}
