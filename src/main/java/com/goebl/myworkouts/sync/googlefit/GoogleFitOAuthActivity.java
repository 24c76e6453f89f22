package com.goebl.myworkouts.sync.googlefit;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import app.analytics.AnalyticsTracker;
import app.workout.support.AnalyticsEvent;
import app.upload.googlefit.GoogleFitAuthorization;
import b.e.a.a.g.c;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import i.b.k.l_2;
import i.v.v;

import java.util.ArrayList;
import java.util.Set;

import org.myworkouts.R;

/**
 * Screen that asks for Google Fit access. The caller sees RESULT_CANCELED unless the sign-in flow
 * returns RESULT_OK.
 */
public class GoogleFitOAuthActivity extends l_2
{

    public void startAuthorization(View view) {
        GoogleFitAuthorization gfa = GoogleFitAuthorization.create(this);
        c fitnessOptions = gfa.buildFitnessOptions();
        GoogleSignInAccount account = v.u0(this);
        v.u(this, "Please provide a non-null Activity");
        v.u(fitnessOptions, "Please provide a non-null GoogleSignInOptionsExtension");
        Set scopeSet = fitnessOptions.a;
        Scope[] scopes = v.e3(new ArrayList<>(scopeSet));
        v.u(this, "Please provide a non-null Activity");
        v.u(scopes, "Please provide at least one scope");

        // sign-in options with the extension's scopes, preselecting the last signed-in account
        GoogleSignInOptions.a builder = new GoogleSignInOptions.a();
        // The builder only receives scopes when the fitness options yield at least one, with the
        // first scope passed separately from the full array.
        if (scopes.length > 0) {
            builder.c(scopes[0], scopes);
        }
        // An account with an empty name is skipped, so no account is preselected.
        if (account != null && !TextUtils.isEmpty(account.e)) {
            String accountName = account.e;
            v.t(accountName);
            v.q(accountName);
            builder.f = new Account(accountName, "com.google");
        }
        GoogleSignInOptions signInOptions = builder.a();
        // Request code 171 must match the check in onActivityResult.
        startActivityForResult(new b.e.a.a.b.a.d.a(this, signInOptions).c(), 171);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for 171 closes the screen. Only RESULT_OK stores AUTH_STATE_ENABLED and
        // tracks the event, so a cancelled sign-in leaves the stored state untouched.
        if (requestCode == 171) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                GoogleFitAuthorization gfa = GoogleFitAuthorization.create(this);
                gfa.setAuthState("AUTH_STATE_ENABLED");
                AnalyticsTracker.getInstance().track(AnalyticsEvent.GoogleFitAuthorize);
            }
            finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_googlefit);

        String message = "onCreate " + savedInstanceState;

        i.b.k.a ab = H();
        if (ab != null) {
            ab.m(true);
        }

        View view;
        view = findViewById(R.id.btn_authorize);
        view.setOnClickListener(this::startAuthorization);

        view = findViewById(R.id.div_authorize);

        // This is the default result, so leaving through back or up counts as cancelled.
        setResult(RESULT_CANCELED);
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
