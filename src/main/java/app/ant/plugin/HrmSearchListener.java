package app.ant.plugin;

import app.zalreto.environment.e;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds only the owning service; the class declares no callback methods.
 */
public class HrmSearchListener implements e.d {

    public final ZalreToPluginService service;

    public HrmSearchListener(ZalreToPluginService service) {
        this.service = service;
    }

}
