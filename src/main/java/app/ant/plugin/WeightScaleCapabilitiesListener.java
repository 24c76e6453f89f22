/*
 * Handles the weight scale's answer to a capabilities request. A failure is reported to the ad-hoc
 * service as weight data with zero weight and no measurement, followed by a warning. A success is
 * only logged at INFO, with the profile id and whether a profile is selected and can be exchanged.
 */
package app.ant.plugin;

import app.log.EventLog;
import app.util.StringUtils;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.goebl.myworkouts.service.ZalreToPluginAdhocService;

import java.math.BigDecimal;
import java.util.EnumSet;

public class WeightScaleCapabilitiesListener implements AntPlusWeightScalePcc.ICapabilitiesRequestFinishedReceiver {

    /**
     * Not set by the constructor: it must be assigned before the callback runs, because both
     * branches call into it.
     */
    public ZalreToPluginAdhocService service;

    public WeightScaleCapabilitiesListener() {
    }

    public void onCapabilitiesRequestFinished(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusWeightScalePcc.WeightScaleRequestStatus status, 
                             int userProfileID, boolean historySupport, boolean userProfileExchangeSupport, boolean userProfileSelected) {
        final String msg = "onCapabilitiesRequestFinished -> eventFlags=" + eventFlags +
                " status=" + status +
                " userProfileID=" + userProfileID +
                " historySupport=" + historySupport +
                " userProfileExchangeSupport=" + userProfileExchangeSupport +
                " userProfileSelected=" + userProfileSelected;

        // handleWeightData runs before the warning, so the service gets the failure status even if
        // logging fails.
        if (status != AntPlusWeightScalePcc.WeightScaleRequestStatus.SUCCESS) {
            ZalreToPluginAdhocService.handleWeightData(service, status, BigDecimal.ZERO, null);
            service.log(EventLog.Level.WARN, StringUtils.newBuilder("Could not request capabilities of ANT+ Weight Scale (").append(status.name()).append(")").toString());
        } else {
            // The parts of the message follow the two flags: an unselected profile reads "not
            // selected", and a device without profile exchange reads "Device is not able to
            // exchange profile."
            service.log(EventLog.Level.INFO, StringUtils.buildMessage("ANT+ Weight Scale info: user profile ID ", userProfileID, " ").append(userProfileSelected ? "" : "not ").append("selected. Device is " + ((userProfileExchangeSupport) ? "" : "not ") + "able to exchange profile.").toString());
        }
    }
}
