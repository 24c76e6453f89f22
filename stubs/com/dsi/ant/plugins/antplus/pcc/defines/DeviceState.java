/*
 * Stand-in for DeviceState of the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no
 * registry here serves: the state of a sensor connection.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    DEAD, CLOSED, SEARCHING, TRACKING, PROCESSING_REQUEST, UNRECOGNIZED
}
