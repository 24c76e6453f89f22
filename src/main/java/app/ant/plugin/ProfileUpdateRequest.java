package app.ant.plugin;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;

/**
 * Passes the weight to the superclass and keeps the profile ID alongside the service.
 */
public class ProfileUpdateRequest extends AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver {

    public final ZalreToPluginService service;
    public final int profileId;

    public ProfileUpdateRequest(ZalreToPluginService service, BigDecimal bodyWeightKg, int userProfileId) {
        super(bodyWeightKg);
        this.service = service;
        this.profileId = userProfileId;
    }

}
