/*
 * Stand-in for EventFlag of the ANT+ plugin library (com.dsi.ant.plugins.antplus), which no
 * registry here serves: flags that come with each sensor event. The app reads no single flag, so
 * the stand-in knows none and every event carries an empty set.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

import java.util.EnumSet;

public enum EventFlag {
    ;

    public static EnumSet<EventFlag> getEventFlagsFromLong(long bits) {
        return EnumSet.noneOf(EventFlag.class);
    }
}
