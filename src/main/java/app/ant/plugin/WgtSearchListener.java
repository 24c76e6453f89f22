/*
 * Receiver for sensor status updates from the foot pod plugin; its only state is the owning
 * service.
 */
package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class WgtSearchListener implements AntPlusStrideSdmPcc.ISensorStatusReceiver {

    public final ZalreToPluginService service;

    public WgtSearchListener(ZalreToPluginService service) {
        this.service = service;
    }

}
