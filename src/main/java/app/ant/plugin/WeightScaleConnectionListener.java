package app.ant.plugin;

import app.search.b_2;

import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;

/**
 * Declares no members; it only binds the interface to AntPlusWeightScalePcc.
 */
public class WeightScaleConnectionListener implements b_2.e<AntPlusWeightScalePcc> {

}
