package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;

/**
 * Passes the weight to the superclass and keeps the profile ID alongside the service.
 */
public class ProfileLookupRequest extends AntPlusBikeSpeedDistancePcc.CalculatedAccumulatedDistanceReceiver {

    public final ZalreToPluginService service;
    public final int profileId;

    public ProfileLookupRequest(ZalreToPluginService service, BigDecimal userWeightKg, int userProfileID) {
        super(userWeightKg);
        this.service = service;
        this.profileId = userProfileID;
    }

}
