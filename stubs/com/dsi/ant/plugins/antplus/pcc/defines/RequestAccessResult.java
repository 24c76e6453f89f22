/*
 * Stand-in for RequestAccessResult of the ANT+ plugin library (com.dsi.ant.plugins.antplus), which
 * no registry here serves: the answer to an access request or a device search. The app switches on
 * the ordinals, so the order is the one its messages name (0 SUCCESS ... 10 UNRECOGNIZED).
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
    SUCCESS, USER_CANCELLED, CHANNEL_NOT_AVAILABLE, OTHER_FAILURE, DEPENDENCY_NOT_INSTALLED,
    DEVICE_ALREADY_IN_USE, SEARCH_TIMEOUT, ALREADY_SUBSCRIBED, BAD_PARAMS, ADAPTER_NOT_DETECTED,
    UNRECOGNIZED
}
