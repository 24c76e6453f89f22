/*
 * Receiver for general data from a common plugin; its only state is the owning service.
 */
package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import com.goebl.myworkouts.service.ZalreToPluginService;

public class SearchTimeoutListener implements AntPlusCommonPcc.IGeneralDataReceiver {

    public final ZalreToPluginService service;

    public SearchTimeoutListener(ZalreToPluginService service) {
        this.service = service;
    }

}
