package com.goebl.myworkouts.sync.strava;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import app.analytics.AnalyticsTracker;
import app.device.DeviceInfo;
import app.device.RandomIds;
import app.workout.support.AnalyticsEvent;

import b.e.a.b.f0.d;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.b.k.k_2;
import i.b.k.l_2;
import i.d.b.e;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import k.a.a.c;
import k.a.a.f;
import k.a.a.g;
import k.a.a.i_2;
import k.a.a.j_2;
import k.a.a.r;
import k.a.a.s;

import net.openid.appauth.AuthorizationManagementActivity;

import org.myworkouts.R;

/**
 * Runs the Strava OAuth code flow in a browser tab, then exchanges the code for a token. The
 * resulting state is kept in shared preferences under "authStateStrava".
 */
public class StravaOAuthActivity extends l_2
{

    public k.a.a.b_2 authState;
    public f authService;
    public i_2 clientAuth;

    /**
     * Stored JSON that fails to parse is logged, and a fresh state holding only the Strava
     * endpoints is returned, the same as when nothing is stored.
     */
    public static k.a.a.b_2 loadAuthState() {
        SharedPreferences sp = MyWorkoutsApp.instance.getPreferences();
        String json = sp.getString("authStateStrava", null);
        if (json != null) {
            try {
                return k.a.a.b_2.a(json);
            } catch (Exception e) {
                Log.e("jdoe-OAA", "jsonDeserialize failed e=" + e, e);
            }
        }
        // default
        return new k.a.a.b_2(new g(
                Uri.parse("https://www.strava.com/oauth/authorize"), // strava: auth endpoint
                Uri.parse("https://www.strava.com/oauth/token") // strava: token endpoint
        ));
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so an immediate
     * loadAuthState sees the new value.
     */
    public final void saveAuthState(k.a.a.b_2 authState) {
        SharedPreferences sp = MyWorkoutsApp.instance.getPreferences();
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("authStateStrava", authState.b());
        spe.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_strava);

        String message = "onCreate " + savedInstanceState;

        i.b.k.a ab = H();
        if (ab != null) {
            ab.m(true);
        }

        View view;
        view = findViewById(R.id.btn_authorize);
        view.setOnClickListener(this::launchAuthBrowser);

        // The client secret is used for the token exchange started in onActivityResult.
        clientAuth = new i_2(getString(R.string.STRAVA_CLIENT_SECRET));
        authService = new f(this);

        // Leaving before a successful exchange reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release the custom tabs service connection once
        f service = authService;
        if (!service.e) {
            k.a.a.t.f tabManager = service.c_3;
            synchronized (tabManager) {
                if (tabManager.d != null) {
                    // The context may already be gone; the client reference is cleared either way,
                    // so later lookups see no connection.
                    Context context = tabManager.a.get();
                    if (context != null) {
                        context.unbindService(tabManager.d);
                    }
                    tabManager.b.set(null);
                    k.a.a.v.a.a("CustomTabsService is disconnected");
                }
            }
            service.e = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so it works on the state loaded at the previous
        // resume.
        authState = loadAuthState();
    }

    public void launchAuthBrowser(View view) {
        String clientId = getString(R.string.STRAVA_CLIENT_ID);

        PackageInfo pi = DeviceInfo.getPackageInfo(this);
        // This redirect URI is sent again with the token exchange and must be the one registered
        // for the client.
        String redirUrl = "https://www.fitapp.example/inapp/" + pi.packageName + "/oauth2callback";

        // The random state value is sent with the request and returned in the response.
        String state = RandomIds.generateId();

        Uri ru = Uri.parse(redirUrl);
        g asc = new g(
                Uri.parse("https://www.strava.com/oauth/authorize"), // strava: auth endpoint
                Uri.parse("https://www.strava.com/oauth/token") // strava: token endpoint
        );
        k.a.a.d.b_2 authReqBuilder;
        authReqBuilder = new k.a.a.d.b_2(asc,
                clientId,
                "code",
                ru);

        // add scopes to request
        String scopes = "activity:read_all,activity:write";
        if (TextUtils.isEmpty(scopes)) {
            authReqBuilder.h = null;
        } else {
            // Splitting is on spaces only, so "activity:read_all,activity:write" stays a single
            // scope entry.
            String[] scopeList = scopes.split(" +");
            authReqBuilder.h = d.G(Arrays.asList(scopeList == null ? new String[0] : scopeList));
        }

        authReqBuilder.b(state);

        final k.a.a.d authRequest = authReqBuilder.a();

        // wait for the custom tabs service connection and try to open a session
        f service = authService;
        service.a();
        k.a.a.t.f tabManager = service.c_3;
        if (tabManager == null) {
            throw null;
        }
        try {
            // Waits at most one second for the custom tabs connection. On interrupt the latch is
            // released so other waiters do not block.
            tabManager.c.await(1L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            k.a.a.v.a.c().d(4, null, "Interrupted while waiting for browser connection", new Object[0]);
            tabManager.c.countDown();
        }
        i.d.b.c client = tabManager.b.get();
        e session = null;
        // Without a connected client, or when the session call fails, the intent goes out without
        // a session.
        if (client != null) {
            i.d.b.b_2 callback = new i.d.b.b_2(client);
            try {
                if (client.a.s(callback)) {
                    session = new e(client.a, callback, client.b, null);
                }
            } catch (RemoteException ex) {
                session = null;
            }
        }

        Intent tabIntent = new Intent("android.intent.action.VIEW");
        if (session != null) {
            tabIntent.setPackage(session.c.getPackageName());
            IBinder binder = session.b.asBinder();
            PendingIntent sessionId = session.d;
            Bundle extras = new Bundle();
            extras.putBinder("android.support.customtabs.extra.SESSION", binder);
            if (sessionId != null) {
                extras.putParcelable("android.support.customtabs.extra.SESSION_ID", sessionId);
            }
            tabIntent.putExtras(extras);
        }
        // The session extra is always present, with a null binder when there is no session, which
        // marks the intent as a custom tab request.
        if (!tabIntent.hasExtra("android.support.customtabs.extra.SESSION")) {
            Bundle extras = new Bundle();
            extras.putBinder("android.support.customtabs.extra.SESSION", null);
            tabIntent.putExtras(extras);
        }
        // enable instant apps
        tabIntent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
        tabIntent.putExtras(new Bundle());
        service.a();
        // When no browser is available, ActivityNotFoundException escapes the click handler.
        if (service.d_3 == null) {
            throw new ActivityNotFoundException();
        }
        Uri.Builder uriBuilder = authRequest.a_4.a_4.buildUpon()
                .appendQueryParameter("redirect_uri", authRequest.g_2.toString())
                .appendQueryParameter("client_id", authRequest.b_4)
                .appendQueryParameter("response_type", authRequest.f);
        d.a(uriBuilder, "display", authRequest.c);
        d.a(uriBuilder, "login_hint", authRequest.d_3);
        d.a(uriBuilder, "prompt", authRequest.e);
        d.a(uriBuilder, "state", authRequest.i);
        d.a(uriBuilder, "scope", authRequest.h);
        d.a(uriBuilder, "response_mode", authRequest.m);
        // PKCE parameters are added only when the request carries a code verifier.
        if (authRequest.j != null) {
            uriBuilder
                    .appendQueryParameter("code_challenge", authRequest.k_3)
                    .appendQueryParameter("code_challenge_method", authRequest.l);
        }
        for (Map.Entry<String, String> entry : authRequest.n.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        Uri uri2 = uriBuilder.build();
        // When service.d_3.d is false, a plain VIEW intent replaces the prepared one and drops its
        // custom tab extras.
        if (!service.d_3.d) {
            tabIntent = new Intent("android.intent.action.VIEW");
        }
        tabIntent.setPackage(service.d_3.a);
        tabIntent.setData(uri2);
        k.a.a.v.a.a("Using %s as browser for auth, custom tab = %s", tabIntent.getPackage(),
                service.d_3.d.toString());
        // hide the page title in the custom tab
        tabIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);
        k.a.a.v.a.a("Initiating authorization request to %s", authRequest.a_4.a_4);
        Intent intent = AuthorizationManagementActivity.b(service.a_4, authRequest, tabIntent);

        // Request code 3110 must match onActivityResult.
        startActivityForResult(intent, 3110);
    }

    /**
     * Callback of the token exchange. Exactly one of response and error must be non-null.
     */
    public void handleTokenResponse(s response, c error) {
        k.a.a.b_2 state = this.authState;
        if (state == null) {
            throw null;
        }
        d.e(response != null ^ error != null, "exactly one of tokenResponse or authException should be non-null");
        c previousError = state.g_2;
        // An earlier stored error is cleared before the new result is applied.
        if (previousError != null) {
            k.a.a.v.a.e("AuthState.update should not be called in an error state (%s), call updatewith the result of the fresh authorization response first",
                    previousError);
            state.g_2 = null;
        }
        if (error != null) {
            // Only an error whose b_4 is 2 stays in the state. Other errors leave it clear.
            if (error.b_4 == 2) {
                state.g_2 = error;
            }
        } else {
            state.e_3 = response;
            String scope = response.g;
            // A null scope or token in the response keeps the previous value.
            if (scope != null) {
                state.b_4 = scope;
            }
            String token = response.f;
            if (token != null) {
                state.a = token;
            }
        }
        // The state is saved on both success and failure; only success sets RESULT_OK and closes
        // the screen.
        saveAuthState(this.authState);
        if (response != null) {
            // success
            AnalyticsTracker.getInstance().track(AnalyticsEvent.StravaAuthorize);
            setResult(RESULT_OK);
            finish();
        } else if (error != null) {
            Log.w("jdoe-OAA", "token exchange failed; ex=" + error);
            String errorMsg = "Token exchange failed; " + error.e;
            showAuthError(errorMsg);
        }
    }

    public final void showAuthError(String errorMsg) {
        // show alert dialog
        Log.w("jdoe-OAA", "show alert auth err");
        k_2.a adb = new k_2.a(this);
        adb.p(R.string.alert_title_warning);
        String msg = getString(R.string.platform_authorization_error, "Strava", errorMsg);
        adb.f(msg);
        adb.s();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3110) {

            k.a.a.e resp = k.a.a.e.a(data);
            c ex = c.e(data);
            String respMsg = "resp=" + resp;
            String exMsg = "ex=" + ex;

            // update session (state, auth response) in AuthState
            k.a.a.b_2 state = this.authState;
            String scope = null;
            if (state == null) {
                throw null;
            }
            d.e(resp != null ^ ex != null, "exactly one of authResponse or authException should be non-null");
            if (ex != null) {
                if (ex.b_4 == 1) {
                    state.g_2 = ex;
                }
            } else {
                // A new authorization response clears the old token response, access token and
                // error. Scope falls back to the requested one when the response has none.
                state.d_3 = resp;
                state.c_3 = null;
                state.e_3 = null;
                state.a = null;
                state.g_2 = null;
                String responseScope = resp.h;
                state.b_4 = responseScope == null ? resp.a.h : responseScope;
            }
            saveAuthState(this.authState);
            this.authState.b();

            if (ex != null) {
                showAuthError(ex.e);
            }

            // After an error the dialog is shown and no exchange is started.
            if (resp == null) {
                return;
            }

            // exchange authorization code at token endpoint
            f authService = this.authService;
            Map<String, String> additionalExchangeParameters = Collections.emptyMap();
            d.g(additionalExchangeParameters, "additionalExchangeParameters cannot be null");
            if (resp.d_3 == null) {
                throw new IllegalStateException("authorizationCode not available for exchange request");
            }
            k.a.a.d req = resp.a;
            g config = req.a_4;
            String clientId = req.b_4;
            if (config == null) {
                throw null;
            }
            d.f(clientId, "clientId cannot be null or empty");
            new LinkedHashMap<String, String>();
            d.f("authorization_code", "grantType cannot be null or empty");
            Uri redirectUri = resp.a.g_2;
            if (redirectUri != null) {
                d.g(redirectUri.getScheme(), "redirectUri must have a scheme");
            }
            String requestScope = resp.a.h;
            // Scope stays null when the request had none.
            if (!TextUtils.isEmpty(requestScope)) {
                String[] scopeList = requestScope.split(" +");
                scope = d.G(Arrays.asList(scopeList == null ? new String[0] : scopeList));
            }
            String codeVerifier = resp.a.j;
            if (codeVerifier != null) {
                j_2.a(codeVerifier);
            }
            String authorizationCode = resp.d_3;
            if (authorizationCode != null) {
                d.f(authorizationCode, "authorization code must not be empty");
            }
            Map<String, String> additionalParameters = d.d(additionalExchangeParameters, r.j);
            d.g(authorizationCode, "authorization code must be specified for grant_type = authorization_code");
            // The exchange needs the same redirect URI as the authorization request.
            if (redirectUri == null) {
                throw new IllegalStateException("no redirect URI specified on token request for code exchange");
            }
            r req2 = new r(config, clientId, "authorization_code", redirectUri, scope, authorizationCode, null,
                    codeVerifier, Collections.unmodifiableMap(additionalParameters), null);
            i_2 clientAuth = this.clientAuth;
            f.b_2 callback = this::handleTokenResponse;
            authService.a();
            k.a.a.v.a.a("Initiating code exchange request to %s", req2.a.b_4);
            // Runs asynchronously, and handleTokenResponse receives the outcome.
            authService.new a(req2, clientAuth, callback).execute(new Void[0]);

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
