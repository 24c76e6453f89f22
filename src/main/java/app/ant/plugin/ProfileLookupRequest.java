/*
 * Receives the distance that the bike speed plugin calculates and records it in WorkoutRecorder's
 * DISTANCE counter. It then touches the channel given at construction.
 */
package app.ant.plugin;

import app.data.Counter;
import app.data.WorkoutRecorder;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;
import java.util.EnumSet;

public class ProfileLookupRequest extends AntPlusBikeSpeedDistancePcc.CalculatedAccumulatedDistanceReceiver {

    public final ZalreToPluginService service;
    public final int profileId;

    /**
     * The weight goes to the plugin's receiver base class; the id passed in is used as the channel
     * number for touchChannel.
     */
    public ProfileLookupRequest(ZalreToPluginService service, BigDecimal userWeightKg, int userProfileID) {
        super(userWeightKg);
        this.service = service;
        this.profileId = userProfileID;
    }

    /** The distance in metres; the counter keeps cm, as BleService keeps it. */
    @Override
    public void onNewCalculatedAccumulatedDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedAccumulatedDistance) {
        // Metres times 100, rounded: 12.34 m becomes 1234 and 1.5 m becomes 150.
        WorkoutRecorder.instance.recordTime(Counter.CounterType.DISTANCE, Math.round(calculatedAccumulatedDistance.doubleValue() * 100));
        ZalreToPluginService.touchChannel(service, profileId);
    }

}
