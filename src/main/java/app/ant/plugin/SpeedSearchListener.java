package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

/**
 * Holds only the owning service; the class declares no callback methods.
 */
public class SpeedSearchListener implements AntPlusStrideSdmPcc.ICalorieDataReceiver {

    public final ZalreToPluginService service;

    public SpeedSearchListener(ZalreToPluginService service) {
        this.service = service;
    }

}
