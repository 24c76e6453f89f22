/*
 * Lets the user pick third-party services to upload one workout to, where the workout is loaded by
 * the id in the fragment arguments through the content provider, and closes the host activity when
 * no workout loads. Switching a service on runs an authorization check, and authorization happens
 * in a separate OAuth activity started for result; a non-OK result turns that switch back off. The
 * OK button calls uploadWorkout, which checks authorization again, enqueues a Google Fit sync job,
 * and finishes the activity through mainHandler after a delay. The uploadedServices set is shared
 * state: services named in it are skipped by uploadWorkout and listed in the about summary.
 * onCreatePreferences must run first, since it creates mainHandler and loads workout.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.data.Workout;
import app.device.DeviceInfo;
import app.provider.WorkoutDao;
import app.provider.WorkoutProvider;
import app.upload.googlefit.GoogleFitAuthorization;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.sync.googlefit.GoogleFitOAuthActivity;
import com.goebl.myworkouts.sync.googlefit.GoogleFitSyncJobIntentService;
import com.goebl.myworkouts.sync.strava.StravaOAuthActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import i.v.v;

import java.util.HashSet;
import java.util.Set;

import net.openid.appauth.AuthState;

import org.myworkouts.R;

/**
 * Preferences for syncing with 3rd party services like Strava.
 */
@SuppressWarnings("ConstantConditions")
public class Sync3rdPartyFragment extends BasePreferenceFragment {

    private static final String TAG = "app-Sy3rdSF";
    private static final int REQUEST_CODE_AUTHORIZE_STRAVA = 1601;
    /**
     * Milliseconds that uploadWorkout waits through mainHandler before finishing the activity.
     */
    private static final long DELAY_FOR_ASYNC_UPLOAD = 500L;

    /**
     * Names of services that uploadWorkout skips, filled in onCreatePreferences and shown in the
     * about summary; being a set, adding "Strava" twice keeps one entry.
     */
    public final Set<String> uploadedServices = new HashSet<>();
    public Handler mainHandler;
    /**
     * Stays null when the id argument is absent, zero, negative or not found, in which case
     * onCreatePreferences finishes the activity.
     */
    public Workout workout;
    /**
     * Distinguishes the Google Fit OAuth result from the Strava one (1601) in onActivityResult.
     */
    private static final int REQUEST_CODE_AUTHORIZE_GOOGLEFIT = 212;

    @Override public void onCreatePreferences( final Bundle savedInstanceState, final String rootKey ) {
        mainHandler = new Handler( Looper.getMainLooper() );
        addPreferencesFromResource( R.xml.sync_with_3rd_party_settings );
        setHasOptionsMenu( true );

        long workoutId;
        Bundle args = getArguments();
        // getLong returns 0 for an absent key, so a missing id takes the same path as a
        // non-positive one and leaves workout null.
        if ( args != null && ( workoutId = args.getLong( "PARAM_WORKOUT_ID" ) ) > 0 ) {
            Context ctx = getContext();
            if ( ctx == null ) {
                Log.w( TAG, "context 0" );
            } else {
                Cursor c = ctx.getContentResolver().query( WorkoutDao.workoutUri( workoutId ), WorkoutProvider.Workouts.fullProjection, null, null, null );
                // An empty result still yields a cursor that has to be closed, while a null cursor
                // has nothing to close.
                if ( c == null || !c.moveToFirst() ) {
                    if ( c != null ) {
                        c.close();
                    }
                    Log.e( "app-DAO", "workout not found: " + workoutId );
                } else {
                    workout = v.workoutFromRow( c, true );
                    // The cursor is closed only after its row has been read into workout.
                    c.close();
                }
            }
        }

        // Returning early here also skips the summary code below, which dereferences workout.
        if ( workout == null ) {
            if ( getActivity() != null ) {
                getActivity().finish();
            }
            return;
        }

        // A workout that is not fully loaded gets Strava put into the skip set.
        if ( ! workout.isFullyLoaded() ) {
            uploadedServices.add( "Strava" );
        }

        // The summary shows the title as given by workout.title(30); when the skip set is
        // non-empty, a hint built from its names follows after a blank line.
        String desc = getString( R.string.prefs_sync3rd_about_desc, workout.title( 30 ) );
        if ( ! uploadedServices.isEmpty() ) {
            desc += "\n\n" + getString( R.string.prefs_sync3rd_about_desc_hint, v.join( uploadedServices, ", " ) );
        }
        Preference aboutPref = findPreference( "uploadAbout" );
        if ( aboutPref != null ) {
            aboutPref.setSummary( desc );
            // Tapping the about entry only shows a toast pointing to the OK button, and returning
            // true marks the click as handled.
            aboutPref.setOnPreferenceClickListener( pref -> {
                Toast.makeText( getContext(), R.string.toast_use_ok_button, Toast.LENGTH_SHORT ).show();
                return true;
            } );
        }

        PreferenceCategory providersPCat = (PreferenceCategory) findPreference( "prefCat" );
        if ( providersPCat != null ) {
            // Strava goes into the skip set whenever the category exists, in addition to its
            // switch being hidden below.
            uploadedServices.add( "Strava" );
            // Strava is not offered, so its switch is disabled and hidden
            Preference stravaPref = providersPCat.findPreference( "sync3rdStrava" );
            if ( stravaPref != null ) {
                stravaPref.setEnabled( false );
                stravaPref.setVisible( false );
            }
        }
    }

    @Override public void onCreateOptionsMenu( @NonNull Menu menu, @NonNull MenuInflater inflater ) {
        // The help item is inflated only when its help page exists, while the Strava disconnect
        // item is always disabled because isStravaEnabled returns false.
        if ( InfoActivity.htmlExists( MyWorkoutsApp.getAppContext(), "help/3rd-party-upload" ) ) {
            inflater.inflate( R.menu.help, menu );
        }
        inflater.inflate( R.menu.sync_with_3rd_party, menu );
        menu.findItem( R.id.action_3rd_party_disconnect_from_strava ).setEnabled( isStravaEnabled() );
    }

    @Override public boolean onOptionsItemSelected( @NonNull MenuItem item ) {
        // Returning false for ids not listed here lets the host handle them.
        switch ( item.getItemId() ) {
            case R.id.action_3rd_party_disconnect_from_strava:
                return true;
            case R.id.action_3rd_party_disconnect_from_googlefit: {
                Activity a = getActivity();
                if ( a != null ) {
                    GoogleFitAuthorization gfa = GoogleFitAuthorization.create( a );
                    // The remote disconnect runs only while authorized, but the local switch below
                    // is cleared either way.
                    if ( gfa.isAuthorized() ) {
                        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount( gfa.context );
                        Task<Void> task;
                        // With no signed-in account there is nothing to disable remotely, so the
                        // auth state is set locally and a canceled task is used, which triggers
                        // neither the failure nor the success listener.
                        if ( account == null ) {
                            gfa.setAuthState( "AUTH_STATE_DISABLED" );
                            task = Tasks.forCanceled();
                        } else {
                            // disableFit runs asynchronously and deauthorize receives the
                            // completed task whatever its outcome; the toasts below use the app
                            // context, so they still show if the fragment has gone.
                            task = Fitness.getConfigClient( gfa.context, account ).disableFit()
                                    .addOnCompleteListener( completed -> gfa.deauthorize( completed ) );
                        }
                        task.addOnCanceledListener( () -> { } )
                                .addOnFailureListener( e -> {
                                    Log.e( TAG, "disableFit failed e=" + e );
                                    Toast.makeText( MyWorkoutsApp.getAppContext(), R.string.toast_operation_failed, Toast.LENGTH_LONG ).show();
                                } )
                                .addOnSuccessListener( unused -> {
                                    Toast.makeText( MyWorkoutsApp.getAppContext(), R.string.toast_operation_succeeded, Toast.LENGTH_LONG ).show();
                                } );
                    }

                    SharedPreferences prefs = getAppPreferences();
                    // The switch is written only when it is on, and then the shown preference is
                    // passed to DeviceInfo.setPreferenceValue with the updated store.
                    if ( prefs.getBoolean( "sync3rdGoogleFit", false ) ) {
                        prefs.edit().putBoolean( "sync3rdGoogleFit", false ).apply();
                        DeviceInfo.setPreferenceValue( prefs, findPreference( "sync3rdGoogleFit" ), "sync3rdGoogleFit" );
                    }
                }
                return true;
            }
            case R.id.action_help:
                startActivity( InfoActivity.newIntent( getActivity(), "help/3rd-party-upload" ) );
                return true;
            default:
                return false;
        }
    }

    @Override public void onSharedPreferenceChanged( final SharedPreferences sharedPreferences, final String key ) {
        // This branch never runs because isStravaEnabled returns false.
        if ( "sync3rdStrava".equals( key )
        && isStravaEnabled() ) {
            ensureStravaAuthorized(false);
        }
        // Turning Google Fit on starts authorization at once without the retry alert, and turning
        // it off does nothing here.
        if ("sync3rdGoogleFit".equals( key )
                && sharedPreferences.getBoolean("sync3rdGoogleFit", false) ) {
            ensureGoogleFitAuthorized(false);
        }
    }

    @Override public void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        // Only a non-OK result acts: the matching switch is stored as false and its preference is
        // refreshed, so a canceled authorization doesn't leave sync on.
        switch ( requestCode ) {
            case REQUEST_CODE_AUTHORIZE_STRAVA: {
                boolean canceled = resultCode != Activity.RESULT_OK;
                if ( canceled ) {
                    SharedPreferences prefs = getAppPreferences();
                    String prefKey = "sync3rdStrava";
                    prefs.edit().putBoolean( prefKey, false ).apply();

                    Preference pref = findPreference( prefKey );
                    DeviceInfo.setPreferenceValue( prefs, pref, prefKey );
                }
                break;
            }
            // This case has no braces, and its variables don't clash only because the Strava case
            // keeps its own inside a block.
            case REQUEST_CODE_AUTHORIZE_GOOGLEFIT:
                boolean canceled = resultCode != Activity.RESULT_OK;
                if ( canceled ) {
                    SharedPreferences prefs = getAppPreferences();
                    String prefKey = "sync3rdGoogleFit";
                    prefs.edit().putBoolean( prefKey, false ).apply();

                    Preference pref = findPreference( prefKey );
                    DeviceInfo.setPreferenceValue( prefs, pref, prefKey );
                }
                break;
            default:
                break;
        }
    }

    @Override public void onViewCreated( @NonNull final View view, @Nullable final Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );

        // The cast requires the preference root view to be a LinearLayout; the button bar is
        // inflated with attachToRoot false and then added, so it sits after the list.
        LinearLayout layoutView = (LinearLayout) view;
        View bottomButtons = getLayoutInflater().inflate( R.layout.partial_cancel_ok_buttons, layoutView, false );
        layoutView.addView( bottomButtons );

        bottomButtons.findViewById( R.id.btnOK ).setOnClickListener( ( v ) -> {
            // OK starts the upload with duplicate checking on.
            uploadWorkout( false );
        } );
        bottomButtons.findViewById( R.id.btnCancel ).setOnClickListener( ( v ) -> {
            Activity a = getActivity();
            if ( a != null ) {
                a.finish();
            }
        } );
    }

    // Strava uploads are statically disabled
    public final boolean isStravaEnabled() { return false; }

    /**
     * Shows an alert asking the user to retry after the authorization.
     */
    public final void showAuthRetryAlert( final DialogInterface.OnClickListener positiveClickListener ) {
        // A detached fragment has no activity to build the dialog, so the listener then never
        // runs.
        FragmentActivity a = getActivity();
        if ( a == null ) {
            return;
        }

        Log.w( TAG, "show alert need auth" );
        AlertDialog.Builder alert = new AlertDialog.Builder( a );
        alert.setTitle( R.string.alert_title_attention );
        alert.setMessage( R.string.message_sync3rd_retry_after_authorization );
        // The dialog has only this button, so the listener passed in decides everything that
        // follows.
        alert.setPositiveButton(android.R.string.ok, positiveClickListener );
        alert.show();
    }
    /**
     * @param doRetry create alert and start auth where user has to restart
     * @return true if already authorized
     */
    public final boolean ensureStravaAuthorized(boolean doRetry ) {
        // Returns false after starting authorization so that uploadWorkout stops; the upload does
        // not resume afterwards, which is why the retry alert asks the user to try again.
        AuthState authState = StravaOAuthActivity.loadAuthState();
        // authorized when there is no error and an access or ID token exists
        boolean ok = authState.getAuthorizationException() == null
                && ( authState.getAccessToken() != null || authState.getIdToken() != null );
        if ( ! ok ) {
            startStravaAuth(doRetry );
            return false;
        }
        return true;
    }

    public final void startStravaAuth(boolean doRetry ) {
        // With doRetry the alert comes first, and its OK re-enters with false to launch the OAuth
        // activity, whose result arrives under REQUEST_CODE_AUTHORIZE_STRAVA.
        if ( doRetry ) {
            showAuthRetryAlert( ( dialog, which ) -> {
                dialog.dismiss();
                startStravaAuth(false );
            } );
            return;
        }
        FragmentActivity a = getActivity();
        if ( a == null ) {
            return;
        }
        startActivityForResult( new Intent( a, StravaOAuthActivity.class), REQUEST_CODE_AUTHORIZE_STRAVA);
    }



    /**
     * @param doRetry create alert and start auth where user has to restart
     * @return true if already authorized
     */
    public final boolean ensureGoogleFitAuthorized(boolean doRetry ) {
        FragmentActivity a = getActivity();
        if ( a == null ) {
            // With no activity this reports true without checking, so the caller carries on.
            return true;
        }
        GoogleFitAuthorization gfa = GoogleFitAuthorization.create( a );
        // GoogleFitAuthorization decides; when it is not authorized the flow starts and false
        // tells the caller to stop.
        boolean ok = gfa.isAuthorized();
        if ( ! ok ) {
            startGoogleFitAuth(doRetry);
            return false;
        }
        return true;
    }

    public final void startGoogleFitAuth( boolean doRetry ) {
        // Same order as startStravaAuth: alert first when doRetry, then the OAuth activity with
        // REQUEST_CODE_AUTHORIZE_GOOGLEFIT.
        if ( doRetry ) {
            showAuthRetryAlert( ( dialog, which ) -> {
                dialog.dismiss();
                startGoogleFitAuth( false );
            } );
            return;
        }
        FragmentActivity a = getActivity();
        if ( a == null ) {
            return;
        }
        startActivityForResult( new Intent( a, GoogleFitOAuthActivity.class), REQUEST_CODE_AUTHORIZE_GOOGLEFIT );
    }


    /**
     * dontCheckDups is true only on re-entry from the duplicate alert's OK, which skips the check
     * that showed that alert.
     */
    public final void uploadWorkout( boolean dontCheckDups ) {
        FragmentActivity a = getActivity();
        if ( a == null ) {
            return;
        }
        SharedPreferences prefs = getAppPreferences();
        boolean uploadStrava = false;
        boolean uploadGoogleFit = false;

        // The whole Strava block is skipped because isStravaEnabled returns false, so uploadStrava
        // stays false.
        if ( isStravaEnabled() ) {
            if ( ! ensureStravaAuthorized(true )) {
                return;
            }
            if ( ! dontCheckDups ) {
                Long uploadedId = v.stravaActivityId( workout );
                // A positive id shows a warning whose OK re-entry passes true, while Cancel only
                // dismisses it and the screen stays open.
                if ( uploadedId != null && uploadedId > 0 ) {
                    Log.w( TAG, "show alert dup upload" );
                    AlertDialog.Builder alert = new AlertDialog.Builder( a );
                    alert.setTitle( R.string.alert_title_warning );
                    alert.setMessage( R.string.message_workout_already_uploaded_to_strava );

                    alert.setNegativeButton( android.R.string.cancel, ( dialog, which ) -> dialog.dismiss() );
                    alert.setPositiveButton( android.R.string.ok, ( dialog, which ) -> {
                        dialog.dismiss();
                        uploadWorkout( true );
                    } );
                    alert.show();
                    return;
                }
            }
            uploadStrava = ! uploadedServices.contains( "Strava" );
        }

        // If Google Fit authorization is missing, this returns before any toast or finish, leaving
        // the screen open under the retry alert.
        if ( prefs.getBoolean( "sync3rdGoogleFit", false )) {
            if ( ! ensureGoogleFitAuthorized(true )) {
                return;
            }
            // onCreatePreferences never adds "Google Fit" to the skip set, so an enabled and
            // authorized switch always queues the job.
            uploadGoogleFit = !uploadedServices.contains( "Google Fit" );
        }

        if ( uploadGoogleFit || uploadStrava ) {
            Toast.makeText( a, R.string.toast_sync3rd_party_started, Toast.LENGTH_LONG ).show();
        }

        if ( uploadGoogleFit ) {
            Intent intent = new Intent();
            // Only the workout id is placed in the intent; JobIntentService needs the same job id,
            // here 112, for all work sent to one service class.
            GoogleFitSyncJobIntentService.putUploadExtras(intent, workout.id );
            JobIntentService.enqueueWork( MyWorkoutsApp.getAppContext(), GoogleFitSyncJobIntentService.class, 112, intent );
        }

        // finish the activity after a short delay
        mainHandler.postDelayed( () -> {
            // Finishing happens even when nothing was queued, and getActivity is checked again
            // because the fragment may detach during the 500 ms wait.
            Activity a2 = getActivity();
            if ( a2 != null ) {
                a2.finish();
            }
        }, DELAY_FOR_ASYNC_UPLOAD );
    }
}
