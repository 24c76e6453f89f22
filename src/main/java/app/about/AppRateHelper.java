/*
 * Decides when to ask the user to rate the app, keeping its counters in the "apprate_prefs"
 * preferences under launch_count, date_firstlaunch and next_action. Launches are counted either by
 * the static incrementLaunchCount or inside maybeShowPrompt. maybeShowPrompt shows a dialog once
 * the count reaches a threshold and enough days have passed since the stored first-launch time.
 * The same instance is the dialog's click and cancel listener, and onClick reads the rateState
 * that maybeShowPrompt last set, so a prompt must come from this instance before its answers
 * arrive. Answers either reset the counters or move next_action on so prompts stop.
 */
package app.about;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.analytics.AnalyticsTracker;
import app.device.DeviceInfo;
import app.util.StringUtils;
import app.workout.support.AnalyticsEvent;

import i.v.v;

import java.util.Date;

import org.myworkouts.R;

public class AppRateHelper
implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private static final String TAG = "app-Rate";
    private static final String PREFS_NAME = "apprate_prefs";

    public final SharedPreferences prefs;
    public final Activity activity;

    // Next action: 0 = vote prompt, 1 = rate prompt, 2 = no more prompts
    public int rateState;
    public int daysUntilPrompt;
    public int rateLaunchThreshold;
    public int voteLaunchThreshold;


    /**
     * Defaults are a rate prompt after 27 counted launches, a vote prompt after 8, and no prompt
     * until 4 days after the first-launch time. The fields are public, so callers may change them
     * before calling maybeShowPrompt. Preferences open in mode 0, which is private to the app.
     */
    public AppRateHelper(Activity activity) {
        rateLaunchThreshold = 27;
        voteLaunchThreshold = 8;
        daysUntilPrompt = 4;
        this.activity = activity;
        prefs = activity.getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * Adds increment to the stored launch_count without showing anything, and a negative increment
     * lowers it. Any exception from the preferences is logged as a warning and swallowed, so a
     * failure loses only that count.
     */
    public static void incrementLaunchCount(Context ctxt, int increment) {
        try {
            SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_NAME, 0);
            int launch_count = prefs.getInt("launch_count", 0);

            launch_count += increment;
            prefs.edit().putInt("launch_count", launch_count).apply();
        }
        catch (Exception e) {
            StringUtils.logWarnException("incLC e=", e, TAG);
        }
    }

    /**
     * Reads its state from preferences on each call, adds increment to launch_count and shows at
     * most one dialog. Example with the defaults: a stored count of 26 and increment 1 gives 27,
     * which reaches the threshold of 27. If now is at least 345,600,000 ms (4 days) past
     * date_firstlaunch, the rate dialog opens. The new count is stored by the apply at the end
     * whether or not a dialog shows.
     */
    public void maybeShowPrompt(int increment) {
        // Load rate/vote state
        rateState = prefs.getInt("next_action", 0);

        // Prompts are opted out (done, no nags)
        if (rateState == 2) {
            // This return comes before counting, so finished prompts also stop launch_count from
            // growing here.
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        boolean votedPositive = prefs.getBoolean("p_vote", false);
        // The in-memory state moves from 0 to 1 without being stored, so the threshold below is
        // rateLaunchThreshold and the rate branch is the one taken.
        if (rateState == 0) {
            rateState = 1;
        }

        boolean rated = prefs.getBoolean("p_rate", false);
        // If p_rate is already true, the prompts are marked finished and stored at once, and this
        // launch is not counted.
        if (rateState == 1 && rated) {
            rateState = 2;
            editor.putInt("next_action", rateState).apply();
            return;
        }

        // App launch counting
        int launch_count = prefs.getInt("launch_count", 0);
        launch_count += increment;
        editor.putInt("launch_count", launch_count);

        // Wait at least n days before opening
        long dateFirstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A value of 0 means no first-launch time is stored yet. It is filled from
        // DeviceInfo.getFirstInstallTime and saved, so later calls measure days from the same
        // point.
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = DeviceInfo.getFirstInstallTime(activity);
            editor.putLong("date_firstlaunch", dateFirstLaunch);
        }

        int threshold = (rateState == 0) ? voteLaunchThreshold : rateLaunchThreshold;
        StringUtils.buildMessage("init lc=", launch_count, " fl=")
                .append(new Date(dateFirstLaunch)).toString();

        // Both the count and the day condition must hold. Missing either one just stores the
        // updated count.
        if (launch_count >= threshold) {
            // 86,400,000 ms is one day. The long literal keeps the product in long, because from
            // 25 days upward an int product would overflow.
            if (System.currentTimeMillis() >= (dateFirstLaunch + (daysUntilPrompt * 86400000L))) {

                // The three buttons and the cancel route all lead back to this instance's onClick
                // and onCancel, which rely on rateState still holding 1 or 0.
                if (rateState == 1)
                {
                    AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.RateAppRate);

                    String appname = activity.getString(R.string.app_name);
                    Log.w(TAG, "show alert rate");
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.rate_title, appname));
                    builder.setMessage(R.string.rate_message);
                    builder.setPositiveButton(R.string.answer_yes_now, this);
                    builder.setNeutralButton(R.string.answer_remind_me_later, this);
                    builder.setNegativeButton(R.string.answer_no_dont_ask_again, this);
                    builder.setOnCancelListener(this);
                    builder.show();
                }
                else if (rateState == 0)
                {
                    AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.RateAppVote);

                    Log.w(TAG, "show alert vote");
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.vote_title);
                    builder.setMessage(R.string.vote_message);
                    builder.setPositiveButton(R.string.answer_yes_now, this);
                    builder.setNeutralButton(R.string.answer_remind_me_later, this);
                    builder.setNegativeButton(R.string.answer_no_dont_ask_again, this);
                    builder.setOnCancelListener(this);
                    builder.show();
                }
            }
        }

        // Persists launch_count and any new date_firstlaunch. The dialog answers later write
        // through their own editors.
        editor.apply();
    }


    /**
     * Called when the dialog gets cancelled, e.g. by clicking outside of it: asks again later.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling restarts the wait. With the defaults, the next prompt needs 27 further
        // launches and 4 more days from now.
        SharedPreferences.Editor editor = prefs.edit();
        // Reset date + 0 impressions
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        editor.putInt("launch_count", 0);
        editor.apply();
        AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.AppRateDecision, "cancel");
    }

    /**
     * Handles the click on the 'Yes, now', 'No, don't ask again', and 'Remind me later' buttons
     * in rate and vote dialogs.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is one of the DialogInterface button constants. The branch is picked by rateState
        // from this instance's last maybeShowPrompt. Each branch writes into one editor that is
        // applied at the end, then sends an analytics event carrying its label.
        SharedPreferences.Editor editor = prefs.edit();

        if (rateState == 1) {
            String event_label = "";
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL: {
                    event_label = "RateL";
                    // Reset launches and date, give more days to make the decision
                    editor.putLong("date_firstlaunch", System.currentTimeMillis());
                    editor.putInt("launch_count", 0);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    event_label = "RateN";
                    // Avoid showing the rating dialog again.
                    editor.putInt("next_action", 2);
                    editor.putInt("launch_count", 0);
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE: {
                    // User chose to rate now: open the store page.
                    event_label = "RateY";
                    String APP_PNAME = "org.myworkouts";
                    String url = DeviceInfo.getStoreUrl(activity, APP_PNAME);
                    // If the v.isEmpty check on the store URL holds, only a toast shows and no
                    // intent starts. Either way, the prompts are ended below.
                    if (v.isEmpty(url)) {
                        Toast.makeText(activity, R.string.toast_could_not_open_appstore, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NEW_TASK opens the store in its own task. Any exception from
                        // startActivity, such as no app handling the URL, turns into the same
                        // toast.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            activity.startActivity(intent);
                        }
                        catch (Exception e) {
                            Toast.makeText(activity, R.string.toast_could_not_open_appstore, Toast.LENGTH_LONG).show();
                        }
                    }

                    // Avoid showing the rating dialog again.
                    editor.putInt("next_action", 2);
                    editor.putInt("launch_count", 0);
                    break;
                }
                // Any other which value records only the label and changes no preference, so the
                // prompt can appear again.
                default: {
                    event_label = "Rate0";
                }
            }
            AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.AppRateDecision, event_label);
        }
        else if (rateState == 0) {
            String event_label = "";
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL: {
                    event_label = "VoteL";
                    editor.putLong("date_firstlaunch", System.currentTimeMillis());
                    editor.putInt("launch_count", 0);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    event_label = "VoteN";
                    // Declining the vote moves on to the rate prompt with next_action 1 instead of
                    // ending all prompts.
                    editor.putInt("next_action", 1);
                    editor.putInt("launch_count", 0);
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE: {
                    event_label = "VoteY";
                    // The survey URL opens through a chooser. Answering yes also sets next_action
                    // to 1, so the next prompt asks for a rating.
                    String url = activity.getString(R.string.url_survey);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(Intent.createChooser(intent, null));
                    editor.putInt("next_action", 1);
                    editor.putInt("launch_count", 0);
                    break;
                }
                default: {
                    event_label = "Vote0";
                }
            }
            AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.AppVoteDecision, event_label);
        }

        editor.apply();
        v.dismissDialog(dialog, activity);
    }
}
