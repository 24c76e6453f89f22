/*
 * Receiver for basic weight scale measurements; its only state is the ad-hoc service passed in.
 */
package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.goebl.myworkouts.service.ZalreToPluginAdhocService;

public class WeightScaleStatusListener implements AntPlusWeightScalePcc.IBasicMeasurementFinishedReceiver {

    public final ZalreToPluginAdhocService service;

    public WeightScaleStatusListener(ZalreToPluginAdhocService service) {
        this.service = service;
    }

}
