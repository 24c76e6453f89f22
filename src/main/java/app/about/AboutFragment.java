/*
 * Shows the about screen. onCreateView inflates the layout, and onViewCreated fills in the app
 * name and a version block built from the package info, then attaches one shared click listener to
 * each link row. That listener dispatches by view id to methods that open the homepage, the app
 * store, an info page by slug, the important-hints screen, or a feedback mail. A long click on the
 * store row clears the app-rate preferences. The Counter methods let a host reuse the feedback
 * action and the email icon. Most actions return early when the fragment has no activity.
 */
package app.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsTracker;
import app.base.Counter;
import app.device.DeviceInfo;
import app.util.StringUtils;
import app.workout.support.AnalyticsEvent;

import com.goebl.myworkouts.about.ImportantHintsActivity;
import com.goebl.myworkouts.about.InfoActivity;

import org.myworkouts.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * About screen with version details, store, homepage, info pages and feedback mail. The FAB action
 * (reset) opens the feedback mail, and count returns the email icon.
 */
public class AboutFragment extends Fragment implements Counter {

    /**
     * Clears every key in the "apprate_prefs" file, including the p_rate flag that openAppStore
     * sets, and confirms with a toast. Returning true consumes the long click, so the row's normal
     * click does not also fire.
     */
    public boolean onAppRateLongClick(View view) {
        getContext().getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
        Toast.makeText(getContext(), "app-rate reset", Toast.LENGTH_LONG).show();
        return true;
    }


    /**
     * Sends the rate-app analytics event, opens the store page for this package in a new task, and
     * then records p_rate=true in "apprate_prefs".
     */
    public final void openAppStore() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.sendEvent(AnalyticsEvent.AboutRateApp);

        final PackageInfo packageInfo = DeviceInfo.getPackageInfo2(activity);
        String packageName = packageInfo.packageName;
        // The suffix is removed so a debug build links to the release listing:
        // "com.example.app.debug" becomes "com.example.app". replace removes every ".debug" in the
        // name, not only the trailing one.
        if (packageName.endsWith(".debug")) {
            packageName = packageName.replace(".debug", "");
        }

        final String storeUrl = DeviceInfo.getStoreUrl(activity, packageName);

        if (i.v.v.isEmpty(storeUrl)) {
            Toast.makeText(activity, R.string.toast_could_not_open_appstore, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no installed app accepts the store link, the same toast as the empty-URL case is
        // shown instead of the exception spreading.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // no app could open the store link; tell the user instead of crashing
            Toast.makeText(activity, R.string.toast_could_not_open_appstore, Toast.LENGTH_LONG).show();
        }

        // remember that the user went to rate the app
        try {
            // This runs even when startActivity failed, because the catch above does not return.
            // Only the empty-URL case skips it. A failure while writing the preferences is logged
            // as a warning rather than thrown.
            activity.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("p_rate", true)
                    .apply();
        } catch (Exception e) {
            StringUtils.logWarnException("sHR e=", e, "trainer-Rate");
        }
    }

    /**
     * The analytics event is sent before the activity check, so it is counted even when nothing
     * opens.
     */
    public final void openHomepage() {
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.sendEvent(AnalyticsEvent.AboutHomepage);

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final String homeUrl = "https://www.trainer-app.example/";
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(homeUrl));
        // A chooser with a null title is shown each time, instead of going straight to a default
        // browser.
        activity.startActivity(Intent.createChooser(intent, null));
    }


    public final void openImportantHints() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final Intent intent = new Intent(activity, ImportantHintsActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * getActivity() is passed on as is; unlike the other actions, this method has no null check.
     */
    public final void openInfoPage(String slug) {
        InfoActivity.start(getActivity(), slug);
    }

    public final void sendFeedbackMail() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this

        final String mailTo = "info@trainer-app.example";

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.mail_subject_feedback));

        // Without this check, startActivity would throw when no app can handle a mailto intent. In
        // that case the user gets a short toast instead.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.chooser_title_create_mail)));
        } else {
            Toast.makeText(activity, R.string.toast_no_email_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One listener is shared by every row that onViewCreated wires up. Any id not matched here is
     * ignored. Each slug is passed unchanged to InfoActivity.start.
     */
    public final View.OnClickListener clickListener = v -> {
        switch (v.getId()) {
            case R.id.tvHomePage:
                openHomepage();
                break;
            case R.id.tvGooglePlay:
                openAppStore();
                break;
            case R.id.tvFaq:
                openInfoPage("help/faq");
                break;
            case R.id.tvImportantHints:
                openImportantHints();
                break;
            case R.id.tvFeedback:
                sendFeedbackMail();
                break;
            case R.id.tvBecomeTester:
                openInfoPage("background/become-tester");
                break;
            case R.id.tvFitnessInfo:
                openInfoPage("background/fitness-info.en");
                break;
            case R.id.tvTermsOfService:
                openInfoPage("legal/terms-of-use");
                break;
            case R.id.tvPrivacyPolicy:
                openInfoPage("legal/privacy");
                break;
            case R.id.tvOpenSourceLicenses:
                openInfoPage("legal/open-source-licenses.en");
                break;
            default:
                break;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void reset() {
        sendFeedbackMail();
    }

    @Override
    public int count() {
        return R.drawable.ic_email;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView name = view.findViewById(R.id.tvAppName);
        name.setText(R.string.app_name);

        // The same package info feeds the version name, package name and last-update time shown in
        // the version block.
        final PackageInfo packageInfo = DeviceInfo.getPackageInfo2(getContext());

        final String versionName = packageInfo.versionName;
        final String packageName = packageInfo.packageName;
        // build time of this release
        final String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date(1601824601178L));
        final long millis = packageInfo.lastUpdateTime;

        // The install or update time of the installed package is formatted with the same pattern
        // as the build time, in the device's default time zone.
        String lud = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date(millis));
        // Builds four lines: the version name with the fixed build tag, the package name, the
        // build time, and the last update time.
        String info = versionName + " (min21Vanilla-release)" +
                "\n" + packageName +
                "\nBuild: " + date +
                "\nUpdate: " + lud;

        TextView version = view.findViewById(R.id.tvAppVersion);
        version.setText(info);

        view.findViewById(R.id.tvHomePage).setOnClickListener(clickListener);
        view.findViewById(R.id.tvGooglePlay).setOnClickListener(clickListener);

        final DeviceInfo.InstallSource installSource = DeviceInfo.getInstallSource(getContext(), null);
        // Only the label changes for an Amazon install. The click still goes through openAppStore,
        // which asks DeviceInfo for the store URL.
        if (installSource == DeviceInfo.InstallSource.Amazon) {
            TextView rateMe = view.findViewById(R.id.tvGooglePlay);

            rateMe.setText(R.string.menu_goto_amzn);
        }

        // The store row has both a click and a long-click listener. The long click resets the rate
        // state, as described in onAppRateLongClick.
        view.findViewById(R.id.tvGooglePlay).setOnLongClickListener(v -> onAppRateLongClick(v));

        view.findViewById(R.id.tvFaq).setOnClickListener(clickListener);
        view.findViewById(R.id.tvImportantHints).setOnClickListener(clickListener);
        view.findViewById(R.id.tvFeedback).setOnClickListener(clickListener);
        view.findViewById(R.id.tvBecomeTester).setOnClickListener(clickListener);
        view.findViewById(R.id.tvFitnessInfo).setOnClickListener(clickListener);
        view.findViewById(R.id.tvTermsOfService).setOnClickListener(clickListener);
        view.findViewById(R.id.tvPrivacyPolicy).setOnClickListener(clickListener);
        view.findViewById(R.id.tvOpenSourceLicenses).setOnClickListener(clickListener);
    }

}
