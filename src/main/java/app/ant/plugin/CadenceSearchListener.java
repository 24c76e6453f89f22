package app.ant.plugin;

import app.zalreto.environment.e;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds only the owning service; the class declares no callback methods.
 */
public class CadenceSearchListener implements e.c {

    public final ZalreToPluginService service;

    public CadenceSearchListener(ZalreToPluginService service) {
        this.service = service;
    }

}
