/*
 * Stand-in for PccReleaseHandle of the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no
 * registry here serves: the handle of an access request; closing it drops an answer not yet given
 * and releases the sensor.
 */
package com.dsi.ant.plugins.antplus.pccbase;

public class PccReleaseHandle {

    final AntPluginPcc pcc;
    boolean closed;

    PccReleaseHandle(AntPluginPcc pcc) {
        this.pcc = pcc;
    }

    public void close() {
        if (!closed) {
            closed = true;
            pcc.releaseAccess();
        }
    }
}
