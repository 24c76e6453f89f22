/*
 * Shows the SAR settings screen and asks for the SEND_SMS permission when an SMS option is
 * switched on. A "quick" mode, chosen by a fragment argument, hides the receive-SMS toggle and
 * ignores it in the permission check. The permission is checked on first resume in normal mode and
 * each time either SMS preference is turned on. EasyPermissions routes the request results back
 * through this fragment, and after a denial that Android will no longer explain, a dialog points
 * the user to the app settings.
 */
package app.settings.sar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.settings.BasePreferenceFragment;

import com.goebl.myworkouts.about.InfoActivity;

import i.v.v;

import java.util.ArrayList;
import java.util.List;

import org.myworkouts.R;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.helper.PermissionHelper;

public class SarSettingsFragment extends BasePreferenceFragment implements EasyPermissions.PermissionCallbacks {

    /**
     * Set on the first onResume so the automatic permission check runs once per fragment instance.
     */
    public boolean promptShown;
    public boolean quickMode;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Bundle args = getArguments();
        // Missing arguments mean normal mode.
        quickMode = args != null && args.getBoolean("ARG_QUICK");
        addPreferencesFromResource(R.xml.sar_settings);
        Preference p = findPreference("sarAbout");
        // The about entry opens its help page only if that page exists, otherwise it is removed
        // from the screen.
        if (p != null) {
            if (InfoActivity.htmlExists(getContext(), "help/about-sar"))
                p.setIntent(InfoActivity.newIntent(getContext(), "help/about-sar"));
            else
                getPreferenceScreen().removePreference(p);
        }

        if (quickMode) {
            PreferenceCategory prefCat = (PreferenceCategory) findPreference("prefCatSar");
            if (prefCat != null) {
                Preference pref = prefCat.findPreference("sarSmsReceiveEnabled");
                if (pref != null)
                    prefCat.removePreference(pref);
            }
        }
    }

    /**
     * Returns without asking when the fragment is detached or no relevant SMS option is on.
     */
    public final void checkSmsPermission() {
        FragmentActivity context = getActivity();
        if (context == null) return;
        boolean prefSmsSend = getAppPreferences().getBoolean("sarSmsEnabled", false);
        boolean prefSmsReceive = !quickMode && getAppPreferences().getBoolean("sarSmsReceiveEnabled", false);
        // Quick mode looks only at sending; normal mode asks if sending or receiving is on, so
        // both false returns early.
        if (quickMode ? !prefSmsSend : !(prefSmsSend | prefSmsReceive))
            return;
        if (!EasyPermissions.hasPermissions(context, "android.permission.SEND_SMS"))
            EasyPermissions.requestPermissions(this, getString(R.string.warning_permission_sms_not_granted_consequences), 2309,
                    "android.permission.SEND_SMS");
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * The settings dialog appears only when Android would not show a rationale for SEND_SMS, which
     * includes the case where the user chose not to be asked again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        perms.size();
        if (!PermissionHelper.newInstance(this).shouldShowRequestPermissionRationale("android.permission.SEND_SMS")) {
            List<String> reasons = new ArrayList<>(2);
            Context c = getContext();
            // The SMS warning is added only if SEND_SMS is among the denied permissions; the hint
            // to open the app settings is always added.
            if (perms.contains("android.permission.SEND_SMS"))
                reasons.add(getString(R.string.warning_permission_sms_not_granted_consequences));
            reasons.add(getString(R.string.open_app_settings_to_modify_permissions));

            String rationale = v.join(reasons, "\n\n");
            if (TextUtils.isEmpty(rationale)) rationale = c.getString(pub.devrel.easypermissions.R.string.rationale_ask_again);
            String title = null;
            if (TextUtils.isEmpty(title)) title = c.getString(pub.devrel.easypermissions.R.string.title_settings_dialog);
            String positive = null;
            if (TextUtils.isEmpty(positive)) positive = c.getString(android.R.string.ok);
            String negative = null;
            if (TextUtils.isEmpty(negative)) negative = c.getString(android.R.string.cancel);
            new AppSettingsDialog.Builder(this).setThemeResId(-1).setRationale(rationale).setTitle(title)
                    .setPositiveButton(positive).setNegativeButton(negative).setRequestCode(16061).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to the permission helper.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Only switching an SMS option on triggers a check; switching it off asks for nothing.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("sarSmsEnabled".equals(key)) {
            if (getAppPreferences().getBoolean("sarSmsEnabled", false))
                checkSmsPermission();
        }
        if ("sarSmsReceiveEnabled".equals(key)) {
            if (getAppPreferences().getBoolean("sarSmsReceiveEnabled", false))
                checkSmsPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Quick mode skips this automatic check and asks only when a preference changes.
        if (!quickMode && !promptShown) {
            promptShown = true;
            checkSmsPermission();
        }
    }

}
