package app.ant.plugin;

import app.zalreto.environment.e;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds only the owning service; the class declares no callback methods.
 */
public class WgtSearchListener implements e.e_2 {

    public final ZalreToPluginService service;

    public WgtSearchListener(ZalreToPluginService service) {
        this.service = service;
    }

}
