package app.ant.plugin;

import app.zalreto.environment.b_2;

import com.goebl.myworkouts.service.ZalreToPluginService;

import java.math.BigDecimal;

/**
 * Passes the weight to the superclass and keeps the profile ID alongside the service.
 */
public class ProfileLookupRequest extends b_2.a {

    public final ZalreToPluginService service;
    public final int profileId;

    public ProfileLookupRequest(ZalreToPluginService service, BigDecimal userWeightKg, int userProfileID) {
        super(userWeightKg);
        this.service = service;
        this.profileId = userProfileID;
    }

}
