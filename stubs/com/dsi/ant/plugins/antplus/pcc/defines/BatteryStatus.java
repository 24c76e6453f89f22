/*
 * Stand-in for BatteryStatus of the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no
 * registry here serves: a sensor's battery state; the app only tells UNRECOGNIZED apart.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum BatteryStatus {
    UNRECOGNIZED
}
