/*
 * Runs the screen where the user grants Google Fit access for the scopes built by
 * GoogleFitAuthorization. The button calls startAuthorization, which opens Google's permission
 * flow. The outcome comes back to onActivityResult under the same request code. The screen reports
 * RESULT_CANCELED unless that flow ends with RESULT_OK.
 */
package com.goebl.myworkouts.sync.googlefit;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsTracker;
import app.workout.support.AnalyticsEvent;
import app.upload.googlefit.GoogleFitAuthorization;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.FitnessOptions;

import org.myworkouts.R;

public class GoogleFitOAuthActivity extends AppCompatActivity
{

    public void startAuthorization(View view) {
        GoogleFitAuthorization gfa = GoogleFitAuthorization.create(this);
        FitnessOptions fitnessOptions = gfa.buildFitnessOptions();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        // sign-in with the extension's scopes, preselecting the last signed-in account
        // Request code 171 must match the check in onActivityResult.
        GoogleSignIn.requestPermissions(this, 171, account, fitnessOptions);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for this request closes the screen. Only RESULT_OK marks the authorization
        // state enabled and sends the analytics event, so a cancelled flow leaves the stored state
        // unchanged and keeps the RESULT_CANCELED set in onCreate.
        if (requestCode == 171) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                GoogleFitAuthorization gfa = GoogleFitAuthorization.create(this);
                gfa.setAuthState("AUTH_STATE_ENABLED");
                AnalyticsTracker.getInstance().sendEvent(AnalyticsEvent.GoogleFitAuthorize);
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

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        View view;
        view = findViewById(R.id.btn_authorize);
        view.setOnClickListener(this::startAuthorization);

        view = findViewById(R.id.div_authorize);

        // This is the default result, so leaving by back or the up arrow reports cancellation.
        // onActivityResult replaces it with RESULT_OK on success.
        setResult(RESULT_CANCELED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without touching the result set earlier.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
