package app.ant.plugin;

import app.search.d;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds only the owning service; the class declares no callback methods.
 */
public class SearchTimeoutListener implements d.a {

    public final ZalreToPluginService service;

    public SearchTimeoutListener(ZalreToPluginService service) {
        this.service = service;
    }

}
