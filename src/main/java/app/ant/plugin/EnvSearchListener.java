package app.ant.plugin;

import app.zalreto.environment.e;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds only the owning service; the class declares no callback methods.
 */
public class EnvSearchListener implements e.f {

    public final ZalreToPluginService service;

    public EnvSearchListener(ZalreToPluginService service) {
        this.service = service;
    }

}
