/*
 * Keeps track of whether the app may write activity segments and expended calories to Google Fit.
 * The locally stored state under "authStateGoogleFit" is checked first; only when it is not
 * disabled does the sign-in permission check for the last signed-in account decide. setAuthState
 * writes that stored state.
 */
package app.upload.googlefit;

import android.content.Context;
import android.content.SharedPreferences;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;

public class GoogleFitAuthorization {

	public Context context;


	public static GoogleFitAuthorization create(Context context) {
		GoogleFitAuthorization auth = new GoogleFitAuthorization();
		auth.context = context;
		return auth;
	}

	/**
	 * Lists the two data types the uploader writes, so isAuthorized checks the account against
	 * exactly what an upload needs.
	 */
	public FitnessOptions buildFitnessOptions() {
		FitnessOptions.Builder fbuilder = FitnessOptions.builder();
		fbuilder.addDataType(DataType.TYPE_ACTIVITY_SEGMENT, 1);
		fbuilder.addDataType(DataType.TYPE_CALORIES_EXPENDED, 1);
		return fbuilder.build();
	}

	public boolean isAuthorized() {
		SharedPreferences prefs = MyWorkoutsApp.instance.getPreferences();
		if ("AUTH_STATE_DISABLED".equals(prefs.getString("authStateGoogleFit", "AUTH_STATE_UNKNOWN"))) {
			return false;
		}

		FitnessOptions fitnessOptions = buildFitnessOptions();
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
		boolean contains = GoogleSignIn.hasPermissions(account, fitnessOptions);

		return contains;
	}

	/**
	 * Only records the disabled state locally; from then on isAuthorized returns false without
	 * asking the sign-in API.
	 */
	public void deauthorize(Task<Void> callback) {
		setAuthState("AUTH_STATE_DISABLED");
	}

	public void setAuthState(String authState) {
		MyWorkoutsApp.instance.getPreferences().edit()
				.putString("authStateGoogleFit", authState).apply();
	}
}
