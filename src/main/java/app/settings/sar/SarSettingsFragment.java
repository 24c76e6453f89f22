package app.settings.sar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.settings.BasePreferenceFragment;

import com.goebl.myworkouts.about.InfoActivity;

import i.v.v;

import java.util.ArrayList;
import java.util.List;

import m.a.a.j.g;

import org.myworkouts.R;

import pub.devrel.easypermissions.AppSettingsDialog;

public class SarSettingsFragment extends BasePreferenceFragment implements m.a.a.b_2 {

    public boolean promptShown;
    public boolean quickMode;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Bundle args = g_2;
        // If the arguments or ARG_QUICK are missing, the fragment runs in full mode.
        quickMode = args != null && args.getBoolean("ARG_QUICK");
        W0(R.xml.sar_settings);
        Preference p = e("sarAbout");
        if (p != null) {
            // The about entry gets an intent only when the help page exists.
            if (InfoActivity.htmlExists(A(), "help/about-sar"))
                p.o_2 = InfoActivity.newIntent(A(), "help/about-sar");
            else
                X.h.Z(p);
        }

        // Quick mode removes the receive option; checkSmsPermission also ignores that preference
        // in quick mode.
        if (quickMode) {
            PreferenceCategory prefCat = (PreferenceCategory) e("prefCatSar");
            if (prefCat != null) {
                Preference pref = prefCat.V("sarSmsReceiveEnabled");
                if (pref != null)
                    prefCat.Z(pref);
            }
        }
    }

    public final void checkSmsPermission() {
        i.m.d.d context = x();
        if (context == null) return;
        boolean prefSmsSend = getAppPreferences().getBoolean("sarSmsEnabled", false);
        boolean prefSmsReceive = !quickMode && getAppPreferences().getBoolean("sarSmsReceiveEnabled", false);
        // Quick mode checks only when sending is on. Otherwise it checks when either sending or
        // receiving is on. Only SEND_SMS is checked in both cases.
        if (quickMode ? !prefSmsSend : !(prefSmsSend | prefSmsReceive))
            return;
        if (!b.e.a.b.f0.d.D(context, "android.permission.SEND_SMS"))
            b.e.a.b.f0.d.S(this, M(R.string.warning_permission_sms_not_granted_consequences), 2309,
                    "android.permission.SEND_SMS");
    }

    @Override
    public void k(int requestCode, List<String> perms) {
    }

    @Override
    public void h(int requestCode, List<String> perms) {
        perms.size();
        if (!g.d(this).e("android.permission.SEND_SMS")) {
            List<String> reasons = new ArrayList<>(2);
            Context c = A();
            // The settings hint is always added, so rationale is never empty and its fallback
            // string is unused.
            if (perms.contains("android.permission.SEND_SMS"))
                reasons.add(M(R.string.warning_permission_sms_not_granted_consequences));
            reasons.add(M(R.string.open_app_settings_to_modify_permissions));

            String rationale = v.T0(reasons, "\n\n");
            if (TextUtils.isEmpty(rationale)) rationale = c.getString(m.a.a.e.rationale_ask_again);
            String title = null;
            // title, positive and negative start as null, so they always take the default strings.
            if (TextUtils.isEmpty(title)) title = c.getString(m.a.a.e.title_settings_dialog);
            String positive = null;
            if (TextUtils.isEmpty(positive)) positive = c.getString(android.R.string.ok);
            String negative = null;
            if (TextUtils.isEmpty(negative)) negative = c.getString(android.R.string.cancel);
            new AppSettingsDialog(this, -1, rationale, title, positive, negative, 16061, 0, null).b();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to the permission helper.
        b.e.a.b.f0.d.J(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Each key triggers the check only when it is switched on; switching it off never prompts.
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
    public void u0() {
        super.u0();
        // promptShown limits the automatic check to once per fragment instance. Quick mode never
        // checks here.
        if (!quickMode && !promptShown) {
            promptShown = true;
            checkSmsPermission();
        }
    }

}
