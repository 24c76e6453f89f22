/*
 * Stand-in for AntPlusCommonPcc of the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no
 * registry here serves: the base of a sensor connection that gets its events as messages from the
 * plugin service (handleMessage). The stand-in sends no message of its own; a test may hand one to
 * handleMessage as the service would.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Intent;
import android.os.Message;

public abstract class AntPlusCommonPcc extends AntPluginPcc {

    public interface IGeneralDataReceiver {
    }

    public IGeneralDataReceiver generalReceiver;

    public abstract Intent getServiceIntent();

    public abstract int getPluginType();

    public abstract String getPluginName();

    /** Turns on an event of the plugin service; without a service there is nothing to turn on. */
    public void subscribe(int eventCode) {
    }

    public void handleMessage(Message msg) {
    }
}
