/*
 * Turns the speed that the bike speed plugin calculates into a SpeedSample for WorkoutRecorder,
 * then touches the channel whose number it was given.
 */
package app.ant.plugin;

import app.data.SpeedSample;
import app.data.WorkoutRecorder;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;
import java.util.EnumSet;

public class ProfileUpdateRequest extends AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver {

    public final ZalreToPluginService service;
    public final int profileId;

    public ProfileUpdateRequest(ZalreToPluginService service, BigDecimal bodyWeightKg, int userProfileId) {
        // The weight goes to the plugin's receiver base class, which uses it in the speed
        // calculation; this class does not keep it.
        super(bodyWeightKg);
        this.service = service;
        this.profileId = userProfileId;
    }

    /** The speed in m/s, calculated with the wheel circumference; profileId is the channel. */
    @Override
    public void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedSpeed) {
        WorkoutRecorder.instance.onBikeSpeed(new SpeedSample(calculatedSpeed.floatValue(), System.currentTimeMillis()));
        ZalreToPluginService.touchChannel(service, profileId);
    }

}
