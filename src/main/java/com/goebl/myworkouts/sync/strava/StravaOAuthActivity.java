/*
 * Runs the Strava OAuth authorization code flow with AppAuth and keeps the resulting AuthState in
 * the app's preferences under "authStateStrava". The button calls launchAuthBrowser, which opens
 * the authorization page in a browser tab. The reply returns to onActivityResult, which records it
 * and exchanges the code at the token endpoint, sending the client secret in the POST body.
 * handleTokenResponse stores the tokens and closes the screen with RESULT_OK. The authState field
 * is reloaded in onCreate and onResume, and authService is disposed in onDestroy.
 */
package com.goebl.myworkouts.sync.strava;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsTracker;
import app.device.DeviceInfo;
import app.device.RandomIds;
import app.workout.support.AnalyticsEvent;

import com.goebl.myworkouts.MyWorkoutsApp;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretPost;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.myworkouts.R;

public class StravaOAuthActivity extends AppCompatActivity
{

    /**
     * This is the working copy of the stored state. Each update is written back with
     * saveAuthState, so the preference copy stays current.
     */
    public AuthState authState;
    /**
     * Created in onCreate and disposed in onDestroy. It builds the browser intent and also
     * performs the token request.
     */
    public AuthorizationService authService;
    public ClientSecretPost clientAuth;

    /**
     * Static, so the stored Strava state can be read without this activity. A stored value that
     * fails to deserialize is logged and replaced by a fresh state without tokens. The preference
     * keeps the unreadable value until the next save.
     */
    public static AuthState loadAuthState() {
        SharedPreferences sp = MyWorkoutsApp.instance.getPreferences();
        String json = sp.getString("authStateStrava", null);
        if (json != null) {
            try {
                return AuthState.jsonDeserialize(json);
            } catch (Exception e) {
                Log.e("jdoe-OAA", "jsonDeserialize failed e=" + e, e);
            }
        }
        // default
        return new AuthState(new AuthorizationServiceConfiguration(
                Uri.parse("https://www.strava.com/oauth/authorize"), // strava: auth endpoint
                // the token endpoint can be set through the app preference "stravaTokenUrl"
                Uri.parse(MyWorkoutsApp.instance.getAppPreferences()
                        .getString("stravaTokenUrl", "https://www.strava.com/oauth/token")) // strava: token endpoint
        ));
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory preferences at once, so a
     * loadAuthState right after it already sees the new value.
     */
    public final void saveAuthState(AuthState authState) {
        SharedPreferences sp = MyWorkoutsApp.instance.getPreferences();
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("authStateStrava", authState.jsonSerializeString());
        spe.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_strava);

        String message = "onCreate " + savedInstanceState;

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        View view;
        view = findViewById(R.id.btn_authorize);
        view.setOnClickListener(this::launchAuthBrowser);

        // launchAuthBrowser, onActivityResult and onDestroy use these three without null checks,
        // so they are set up here before any click or result can arrive.
        clientAuth = new ClientSecretPost(getString(R.string.STRAVA_CLIENT_SECRET));
        authService = new AuthorizationService(this);
        authState = loadAuthState();

        // This is the default result for back or up. Only a successful token exchange changes it
        // to RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release the custom tabs service connection once
        authService.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so it works on the state loaded at onCreate or
        // at the previous resume.
        authState = loadAuthState();
    }

    public void launchAuthBrowser(View view) {
        String clientId = getString(R.string.STRAVA_CLIENT_ID);

        PackageInfo pi = DeviceInfo.getPackageInfo2(this);
        // The redirect URI is built from the installed package name, so a build with another
        // package name gets another redirect URI.
        String redirUrl = "https://www.fitapp.example/inapp/" + pi.packageName + "/oauth2callback";

        // A random state value travels with the request, and AppAuth compares it with the state in
        // the reply.
        String state = RandomIds.generateId();

        Uri ru = Uri.parse(redirUrl);
        // The endpoints are rebuilt here instead of taken from authState, so a change to the token
        // URL preference takes effect on the next attempt.
        AuthorizationServiceConfiguration asc = new AuthorizationServiceConfiguration(
                Uri.parse("https://www.strava.com/oauth/authorize"), // strava: auth endpoint
                // the token endpoint can be set through the app preference "stravaTokenUrl"
                Uri.parse(MyWorkoutsApp.instance.getAppPreferences()
                        .getString("stravaTokenUrl", "https://www.strava.com/oauth/token")) // strava: token endpoint
        );
        AuthorizationRequest.Builder authReqBuilder;
        // Response type "code" selects the authorization code flow, which onActivityResult
        // completes with a token exchange.
        authReqBuilder = new AuthorizationRequest.Builder(asc,
                clientId,
                "code",
                ru);

        // add scopes to request
        String scopes = "activity:read_all,activity:write";
        authReqBuilder.setScope(scopes);

        authReqBuilder.setState(state);

        final AuthorizationRequest authRequest = authReqBuilder.build();

        // open the request in a custom tab of the browser
        // When no browser is available, ActivityNotFoundException escapes the click handler.
        Intent intent = authService.getAuthorizationRequestIntent(authRequest);

        // Request code 3110 must match the check in onActivityResult.
        startActivityForResult(intent, 3110);
    }

    /**
     * Runs as the AppAuth token callback. The state is updated and saved before the outcome is
     * checked, so a failed exchange is recorded too. When both response and error are null,
     * nothing is shown and the screen stays open.
     */
    public void handleTokenResponse(TokenResponse response, AuthorizationException error) {
        this.authState.update(response, error);
        saveAuthState(this.authState);
        if (response != null) {
            // success
            AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.StravaAuthorize);
            setResult(RESULT_OK);
            finish();
        } else if (error != null) {
            Log.w("jdoe-OAA", "token exchange failed; ex=" + error);
            String errorMsg = "Token exchange failed; " + error.errorDescription;
            showAuthError(errorMsg);
        }
    }

    /**
     * Shows a warning dialog with the error text placed in the authorization error message. The
     * screen stays open, so the user can press the button again.
     */
    public final void showAuthError(String errorMsg) {
        // show alert dialog
        Log.w("jdoe-OAA", "show alert auth err");
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.alert_title_warning);
        String msg = getString(R.string.platform_authorization_error, "Strava", errorMsg);
        adb.setMessage(msg);
        adb.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked. The outcome is read only from the response and exception
        // AppAuth puts in the intent.
        if (requestCode == 3110) {

            AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
            AuthorizationException ex = AuthorizationException.fromIntent(data);
            String respMsg = "resp=" + resp;
            String exMsg = "ex=" + ex;

            // update session (state, auth response) in AuthState
            this.authState.update(resp, ex);
            saveAuthState(this.authState);
            this.authState.jsonSerializeString();

            // An error is shown, but the method goes on. It then returns at the null-response
            // check below if no response came with the error.
            if (ex != null) {
                showAuthError(ex.errorDescription);
            }

            if (resp == null) {
                return;
            }

            // exchange authorization code at token endpoint
            AuthorizationService authService = this.authService;
            // The token request carries the code and redirect URI from the response. The exchange
            // runs asynchronously and reports to handleTokenResponse.
            TokenRequest req2 = resp.createTokenExchangeRequest();
            ClientSecretPost clientAuth = this.clientAuth;
            AuthorizationService.TokenResponseCallback callback = this::handleTokenResponse;
            authService.performTokenRequest(req2, clientAuth, callback);

        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
