/*
 * Fixes, for each of three notification channel kinds, the string resources for its user-visible
 * name and description and the importance level to use for it. MISC and RECORDING use
 * NotificationManager.IMPORTANCE_LOW while IMPORTANT uses IMPORTANCE_DEFAULT, so only IMPORTANT
 * sits at the level that can make sound.
 */
package app.workout.support;

import android.app.NotificationManager;

import org.myworkouts.R;

/**
 * Enum of notification channels dependent on kind, remaining
 * constant per channel.
 */
public enum NotificationChannelKind {
    MISC(
            R.string.channel_name_misc,
            R.string.channel_desc_misc,
            NotificationManager.IMPORTANCE_LOW
    ),
    RECORDING(
            R.string.channel_name_recording,
            R.string.channel_desc_recording,
            NotificationManager.IMPORTANCE_LOW
    ),
    IMPORTANT(
            R.string.channel_name_important,
            R.string.channel_desc_important,
            NotificationManager.IMPORTANCE_DEFAULT
    );

    public final int channelNameRes;
    public final int channelDescriptionRes;
    /**
     * Holds one of the NotificationManager IMPORTANCE_ constants, not a resource id.
     */
    public final int channelImportance;

    NotificationChannelKind(
            int channelNameRes,
            int channelDescriptionRes,
            int channelImportance) {

        this.channelNameRes = channelNameRes;
        this.channelDescriptionRes = channelDescriptionRes;
        this.channelImportance = channelImportance;
    }
}
