package app.ant.plugin;

import b.c.a.a.a.a.f.c;
import app.search.e;

import com.goebl.myworkouts.service.ZalreToPluginService;

import java.util.EnumSet;

public class ChannelEventListener implements e.a {

    public final ZalreToPluginService service;

    public ChannelEventListener(ZalreToPluginService service) {
        this.service = service;
    }

    @Override
    public void a(long arg0, EnumSet<c> arg1, long arg2) {
        final int channelNumber = 0;
        // The channel is fixed at 0 here, unlike ChannelDataListener, which takes it from its
        // constructor.
        ZalreToPluginService.recordOperatingTime(service, channelNumber, arg2, 2);
    }

}
