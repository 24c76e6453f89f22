/*
 * Feeds the foot pod's cumulative calorie count into WorkoutRecorder's CALORIES counter, then
 * touches channel 3.
 */
package app.ant.plugin;

import app.data.Counter;
import app.data.WorkoutRecorder;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import com.goebl.myworkouts.service.ZalreToPluginService;

import java.util.EnumSet;

/**
 * Holds only the owning service.
 */
public class SpeedSearchListener implements AntPlusStrideSdmPcc.ICalorieDataReceiver {

    public final ZalreToPluginService service;

    public SpeedSearchListener(ZalreToPluginService service) {
        this.service = service;
    }

    @Override
    public void onNewCalorieData(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeCalories) {
        // The count is cumulative and is passed as it arrives; the timestamp and the flags are not
        // used.
        WorkoutRecorder.instance.recordTime(Counter.CounterType.CALORIES, cumulativeCalories);
        ZalreToPluginService.touchChannel(service, 3);
    }

}
