package app.ant.plugin;

import app.zalreto.environment.e;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds only the owning service; the class declares no callback methods.
 */
public class SpeedSearchListener implements e.a {

    public final ZalreToPluginService service;

    public SpeedSearchListener(ZalreToPluginService service) {
        this.service = service;
    }

}
