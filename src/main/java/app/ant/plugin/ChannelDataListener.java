package app.ant.plugin;

import b.c.a.a.a.a.f.c;
import app.search.e;

import com.goebl.myworkouts.service.ZalreToPluginService;

import java.util.EnumSet;

public class ChannelDataListener implements e.a {

    public final ZalreToPluginService service;
    public final int channelNumber;

    public ChannelDataListener(ZalreToPluginService service, int channelNumber) {
        this.service = service;
        this.channelNumber = channelNumber;
    }

    @Override
    public void a(long arg0, EnumSet<c> arg1, long arg2) {
        // Same call as ChannelEventListener, but with the channel passed in. The first two
        // callback arguments are ignored.
        ZalreToPluginService.recordOperatingTime(service, channelNumber, arg2, 2);
    }

}
