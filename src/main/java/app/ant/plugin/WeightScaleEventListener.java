/*
 * Receiver for body weight broadcasts from the weight scale plugin.
 */
package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;

public class WeightScaleEventListener implements AntPlusWeightScalePcc.IBodyWeightBroadcastReceiver {

    public WeightScaleEventListener() {
    }

}
