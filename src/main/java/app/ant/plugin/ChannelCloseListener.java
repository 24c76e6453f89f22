package app.ant.plugin;

import app.zalreto.environment.c;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds only the owning service; the class declares no callback methods.
 */
public class ChannelCloseListener implements c.a {

    public final ZalreToPluginService service;

    public ChannelCloseListener(ZalreToPluginService service) {
        this.service = service;
    }

}
