/*
 * Environment listener whose only state is the owning plugin service, kept for its callbacks.
 */
package app.ant.plugin;

import app.zalreto.environment.EnvironmentPlugin;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class ChannelCloseListener implements EnvironmentPlugin.EnvironmentListener {

    public final ZalreToPluginService service;

    public ChannelCloseListener(ZalreToPluginService service) {
        this.service = service;
    }

}
