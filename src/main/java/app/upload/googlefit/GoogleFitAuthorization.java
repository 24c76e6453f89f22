package app.upload.googlefit;

import android.content.Context;
import android.content.SharedPreferences;

import b.e.a.a.g.c;
import b.e.a.a.k.f;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import i.v.v;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class GoogleFitAuthorization {

	public Context context;


	public static GoogleFitAuthorization create(Context context) {
		GoogleFitAuthorization auth = new GoogleFitAuthorization();
		auth.context = context;
		return auth;
	}

	public c buildFitnessOptions() {
		c.a fbuilder = new c.a(null);
		fbuilder.a(DataType.i_3, 1);
		fbuilder.a(DataType.k, 1);
		return new c(fbuilder, null);
	}

	/**
	 * Authorized only when Google Fit wasn't disabled in the app and the signed-in account already
	 * holds every scope requested in buildFitnessOptions.
	 */
	public boolean isAuthorized() {
		SharedPreferences prefs = MyWorkoutsApp.instance.getPreferences();
		// A stored disabled state overrides the account's scopes. A missing key reads as
		// AUTH_STATE_UNKNOWN and falls through to the scope check.
		if ("AUTH_STATE_DISABLED".equals(prefs.getString("authStateGoogleFit", "AUTH_STATE_UNKNOWN"))) {
			return false;
		}

		c fitnessOptions = buildFitnessOptions();
		GoogleSignInAccount account = v.u0(context);
		v.u(fitnessOptions, "Please provide a non-null GoogleSignInOptionsExtension");
		Scope[] scopes = v.e3(new ArrayList<>(fitnessOptions.a));
		boolean contains = false;
		// No account means false. Only missing scopes matter; extra scopes on the account are
		// ignored.
		if (account != null) {
			HashSet<Scope> hashSet = new HashSet<>();
			Collections.addAll(hashSet, scopes);
			HashSet<Scope> googleAccountSet = new HashSet<>(account.k);
			contains = googleAccountSet.containsAll(hashSet);
		}

		return contains;
	}

	/**
	 * Only stores the disabled state, so isAuthorized returns false until setAuthState stores
	 * another value.
	 */
	public void deauthorize(f<Void> callback) {
		setAuthState("AUTH_STATE_DISABLED");
	}

	public void setAuthState(String authState) {
		MyWorkoutsApp.instance.getPreferences().edit()
				.putString("authStateGoogleFit", authState).apply();
	}
}
