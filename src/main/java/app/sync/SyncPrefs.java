/*
 * Holds the sync account settings read from two preference stores. load takes account type, name,
 * id, state, user id and lastSync from fallbackPrefs, and endpoint, disabledUntil and deviceId
 * from normPrefs. save writes only the five account strings to the app preferences, so lastSync,
 * endpoint, disabledUntil and deviceId are never written by this class. save uses apply, so the
 * write completes in the background.
 */
package app.sync;

import android.content.SharedPreferences;

import com.goebl.myworkouts.MyWorkoutsApp;

import java.util.Date;

public class SyncPrefs {

    public String accountType;
    public String accountId;
    public String accountName;
    public String userId;
    public String deviceId;
    public long lastSync;
    public String endpoint;
    public long disabledUntil;
    /**
     * Holds an AccountState name; setAccountState writes it in that form, and load defaults it to
     * NEW.
     */
    public String accountState;


    public SyncPrefs(final SharedPreferences fallbackPrefs, final SharedPreferences normPrefs) {
        load(fallbackPrefs, normPrefs);
    }


    public void save() {
        MyWorkoutsApp.instance
                .getAppPreferences()
                .edit()
                .putString("sync.accountType", accountType)
                .putString("sync.accountName", accountName)
                .putString("sync.accountId", accountId)
                .putString("sync.accountState", accountState)
                .putString("sync.userId", userId)
                .apply();
    }


    public void setAccountState(AccountState accountState) {
        this.accountState = accountState.name();
    }

    public void load(SharedPreferences fallbackPrefs, SharedPreferences normPrefs) {

        // Missing keys fall back to defaults: empty strings for the account texts, 0 for the
        // timestamps and NEW for the state.
        accountType = fallbackPrefs.getString("sync.accountType", "com.google");
        accountName = fallbackPrefs.getString("sync.accountName", "");
        accountId = fallbackPrefs.getString("sync.accountId", "");
        accountState = fallbackPrefs.getString("sync.accountState", AccountState.NEW.name());
        userId = fallbackPrefs.getString("sync.userId", "");
        lastSync = fallbackPrefs.getLong("sync.lastSync", 0);

        endpoint = normPrefs.getString("sync.endpoint", "");
        disabledUntil = normPrefs.getLong("sync.disabledUntil", 0);
        deviceId = normPrefs.getString("sync.deviceId", "");

        // GCM settings are read but not kept
        normPrefs.getString("sync.gcm.regId", "");
        normPrefs.getLong("sync.gcm.regIdTs", 0);
        normPrefs.getBoolean("sync.gcm.autoSync", true);
        normPrefs.getInt("sync.appVersion", 0);
    }


    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("SyncPrefs{userId=").append(userId)
                .append(" accountName=").append(accountName)
                .append(" accountId=").append(accountId)
                .append(" accountState=").append(accountState)
                .append(" lastSync=").append(new Date(lastSync))
                .append(" disabledUntil=").append(new Date(disabledUntil))
                .append(" endpoint=").append(endpoint)
                .append(" deviceId=").append(deviceId)
                .append('}');

        return b.toString();
    }
}
