/*
 * Abstract access-result receiver bound to the weight scale pcc; subclasses supply
 * onResultReceived.
 */
package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

public abstract class WeightScaleConnectionListener implements AntPluginPcc.IPluginAccessResultReceiver<AntPlusWeightScalePcc> {

}
