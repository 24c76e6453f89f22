/*
 * A screen for linking a Google account to sync: sign in, sign out, revoke access, open the system
 * sync settings, and request a manual sync. Sign-in starts from a GoogleSignInClient built in
 * onAttach, and its result returns through onActivityResult, which stores the account in
 * SyncPrefs. Sign-out and revoke record the new account state when their tasks complete.
 * updateSignInUi reloads the stored state and shows either the sign-in block or the status and
 * sign-out blocks. It runs on resume, after a failed sign-in, and whenever a key starting with
 * "sync." changes in syncPrefs while the fragment is resumed.
 */
package app.settings;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.workout.support.AnalyticsEvent;
import app.workout.support.TitledView;
import app.sync.AccountState;
import app.sync.SyncPrefs;
import app.analytics.AnalyticsTracker;
import app.log.EventLog;
import i.v.v;

import java.util.Objects;

import com.goebl.droidlib.activities.DiagnosisActivity;
import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.about.InfoActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.myworkouts.R;

public class SyncSettingsFragment extends Fragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Request code that onActivityResult matches to pick out the sign-in result.
     */
    private static final int REQUEST_GOOGLE_SIGNIN = 9009;

    /**
     * App-level preferences, watched for "sync." keys between onResume and onPause.
     */
    public SharedPreferences syncPrefs;
    public SharedPreferences appPrefs;
    /**
     * Holds the account name, type, id, state and last sync time. It is reloaded in updateSignInUi
     * and written with save().
     */
    public SyncPrefs syncState;
    /**
     * Built in onAttach, so it exists before any button in the view can be clicked.
     */
    public GoogleSignInClient signInClient;

    public SyncSettingsFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TitledView)
            ((TitledView) context).setTitle(R.string.activity_title_sync_prefs);
        // Asks for the account id and email, since onActivityResult reads both from the signed-in
        // account.
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder();
        optionsBuilder.requestId();
        optionsBuilder.requestEmail();
        GoogleSignInOptions gso = optionsBuilder.build();
        Objects.requireNonNull(gso);
        signInClient = GoogleSignIn.getClient(context, gso);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        MyWorkoutsApp myApp = MyWorkoutsApp.instance;
        // Built from the same two preference stores kept in the fields below, and reloaded from
        // them later in updateSignInUi.
        syncState = new SyncPrefs(myApp.getAppPreferences(), myApp.getPreferences());
        syncPrefs = myApp.getAppPreferences();
        appPrefs = myApp.getPreferences();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sync_settings, container, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The help item is only inflated when the help page exists; otherwise action_help can
        // never be selected.
        if (InfoActivity.htmlExists(getContext(), "help/sync"))
            inflater.inflate(R.menu.help, menu);
        inflater.inflate(R.menu.menu_sync_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_help : {
                Intent aboutIntent = InfoActivity.newIntent(getActivity(), "help/sync");
                startActivity(aboutIntent);
                return true;
            }

            case R.id.action_sync_settings: {
                Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
                // Limits the system sync settings screen to Google accounts, the same as the
                // button handled in onClick.
                intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.google" });
                startActivity(intent);
                return true;
            }
        }
        // Returning false lets other handlers process items not matched here.
        return false;
    }

    /**
     * Returns false when the view is gone or the checkbox is missing, so the sync options default
     * to off.
     */
    public final boolean isCheckBoxChecked(int viewId) {
        View view = getView();
        if (view == null)
            return false;
        CheckBox checkBox = view.findViewById(viewId);
        return checkBox != null && checkBox.isChecked();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // All five buttons route to onClick, which switches on the view id.
        view.findViewById(R.id.sign_in_button).setOnClickListener(this);
        view.findViewById(R.id.sign_out_button).setOnClickListener(this);
        view.findViewById(R.id.disconnect_button).setOnClickListener(this);
        view.findViewById(R.id.btn_open_system_sync_settings).setOnClickListener(this);
        view.findViewById(R.id.btn_request_sync).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        FragmentActivity activity;
        switch (view.getId()) {

            case R.id.sign_in_button:
                // The result comes back in onActivityResult under REQUEST_GOOGLE_SIGNIN.
                startActivityForResult(signInClient.getSignInIntent(), REQUEST_GOOGLE_SIGNIN);
                AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.SyncSignIn);
                break;

            case R.id.sign_out_button:
                activity = getActivity();
                if (activity != null) {
                    AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.SyncSignOut);
                    Task<Void> task = signInClient.signOut();
                    // The listener is bound to the activity, so it is dropped if the activity
                    // stops first. It sets SIGNED_OUT on completion without checking whether the
                    // task succeeded.
                    task.addOnCompleteListener(activity, task1 -> {
                        syncState.setAccountState(AccountState.SIGNED_OUT);
                        syncState.save();
                    });
                }
                break;

            case R.id.disconnect_button:
                activity = getActivity();
                if (activity != null) {
                    AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.SyncSignRevoke);
                    Task<Void> task = signInClient.revokeAccess();
                    // Like sign-out, but it records REVOKED when the revoke task completes.
                    task.addOnCompleteListener(activity, task1 -> {
                        syncState.setAccountState(AccountState.REVOKED);
                        syncState.save();
                    });
                }
                break;

            case R.id.btn_open_system_sync_settings: {
                Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
                intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.google" });
                startActivity(intent);
                break;
            }

            // Requests a manual, expedited sync and adds two custom extras taken from the
            // checkboxes. It then opens the diagnosis screen.
            case R.id.btn_request_sync: {
                AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.SyncStartManually);
                EventLog.DEFAULT.log(EventLog.Level.INFO, getString(R.string.sync_msg_user_requested_sync));
                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                // Each option is false when its checkbox is unchecked or the view is gone.
                extras.putBoolean("com.example.myworkouts.SYNC_OPTION_FULL",
                        isCheckBoxChecked(R.id.forceFullSync));
                extras.putBoolean("com.example.myworkouts.SYNC_OPTION_FORCE",
                        isCheckBoxChecked(R.id.ignorePause));
                // The sync runs for the stored account name and type against the
                // "org.myworkouts.provider" authority.
                ContentResolver.requestSync(new Account(syncState.accountName, syncState.accountType),
                        "org.myworkouts.provider", extras);
                startActivity(new Intent(getActivity(), DiagnosisActivity.class));
                break;
            }

            default:
                // Clicks on any view not listed above are only logged.
                Log.w("mw-SyncSF", "unhandled id " + view.getId());
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored here.
        if (requestCode == REQUEST_GOOGLE_SIGNIN) {
            // A successful result with an account gives the account; any other result fails with
            // the result's status.
            Task<GoogleSignInAccount> tsk = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (!tsk.isSuccessful()) {
                Log.w("mw-SyncSF", "sign-in failed; e=" + tsk.getException());
                // Refreshing keeps the sign-in block visible, since the stored state was not
                // changed.
                updateSignInUi();
            } else
                try {
                    // If the task holds a failure, getResult rethrows it as ApiException, which is
                    // caught below.
                    GoogleSignInAccount g_acct = tsk.getResult(ApiException.class);
                    String accountId = g_acct.getId();
                    String accountName = g_acct.getEmail();
                    // A sign-in with the same id as the stored account is accepted. For example,
                    // stored id "A" and a new sign-in as "A" update the name and state. A sign-in
                    // as "B" takes the else branch: it is signed out at once, an alert names the
                    // stored account, and the stored account stays unchanged.
                    if (!v.isNotEmpty(syncState.accountId) || syncState.accountId.equals(accountId)) {
                        syncState.accountName = accountName;
                        // The type is fixed to the Google account type, and requestSync later
                        // builds the Account from it.
                        syncState.accountType = "com.google";
                        syncState.accountId = accountId;
                        syncState.setAccountState(AccountState.SIGNED_IN);
                        syncState.save();
                    } else {
                        signInClient.signOut(); // sign-out immediately
                        showAccountChangeAlert(syncState.accountName);
                    }
                } catch (ApiException e) {
                    Log.w("mw-SyncSF", "handleSignInResult:error", e);
                }
        }
    }

    /**
     * Returns without showing anything when the fragment is not attached. Otherwise it shows an
     * alert naming the account that stays linked.
     */
    public final void showAccountChangeAlert(String existingAccountName) {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return; // not attached to an activity

        Log.w("mw-SyncSF", "show alert acc not ch");
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(R.string.label_account);
        adb.setMessage(getString(R.string.alert_sync_account_not_changeable, existingAccountName));
        adb.setPositiveButton(android.R.string.ok, (dialog, which) -> v.dismissDialog(dialog, activity));
        adb.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is only active while resumed; the updateSignInUi call right after it
        // catches any changes made while paused.
        syncPrefs.registerOnSharedPreferenceChangeListener(this);
        updateSignInUi();
    }

    @Override
    public void onPause() {
        syncPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only keys with the "sync." prefix trigger a refresh.
        if (key.startsWith("sync."))
            updateSignInUi();
    }

    public final void updateSignInUi() {
        View view = getView();
        if (view == null)
            return;
        // Reloaded so the UI reflects the latest stored values, including those written by the
        // sign-in and sign-out handlers.
        syncState.load(syncPrefs, appPrefs);
        // stored state name, unknown names count as NEW
        String stateName = syncState.accountState;
        AccountState state = AccountState.NEW;
        // For example, a stored "SIGNED_IN" maps to SIGNED_IN, while null or an unknown name
        // matches no constant and stays NEW.
        for (AccountState candidate : AccountState.values()) {
            if (candidate.name().equals(stateName)) {
                state = candidate;
                break;
            }
        }
        // Only SIGNED_IN shows the account status and the sign-out controls; every other state
        // shows the sign-in block instead.
        if (state == AccountState.SIGNED_IN) {
            view.findViewById(R.id.div_sign_in).setVisibility(View.GONE);
            view.findViewById(R.id.div_status).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_system_sync_settings).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_sign_out_and_disconnect).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.account_name)).setText(syncState.accountName);
            TextView text = (TextView) view.findViewById(R.id.last_sync);
            long lastSync = syncState.lastSync;
            // A last sync time of 0 or less shows "--"; otherwise the numeric date and the time
            // are shown.
            text.setText(lastSync > 0 ? DateUtils.formatDateTime(getContext(), lastSync,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE)
                    : "--");
        } else {
            view.findViewById(R.id.div_sign_in).setVisibility(View.VISIBLE);
            view.findViewById(R.id.div_status).setVisibility(View.GONE);
            view.findViewById(R.id.div_system_sync_settings).setVisibility(View.GONE);
            view.findViewById(R.id.div_sign_out_and_disconnect).setVisibility(View.GONE);
        }
    }
}
