package org.myworkouts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import app.data.Stopwatch;
import app.data.WorkoutRecorder;

import com.goebl.myworkouts.about.InfoActivity;
import com.goebl.myworkouts.activities.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The app's start as a user goes through it: the launcher, the terms, the date of birth. */
final class LauncherSteps {

    private LauncherSteps() {
    }

    /** A new process: the launcher's gates are cached in static fields, the recorder is empty. */
    static void newProcess() {
        MainActivity.tosAccepted = false;
        MainActivity.oldEnough = null;
        MainActivity.setupInstructed = null;
        WorkoutRecorder.instance.session = null;
        WorkoutRecorder.instance.state = Stopwatch.State.NOT_STARTED;
    }

    /** Starts the activity that the manifest names as the launcher, as the home screen does. */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** The terms screen the launcher opened, accepted with its button; back in the launcher. */
    static void acceptTerms(ActivityController<MainActivity> main) {
        ShadowActivity.IntentForResult terms = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(InfoActivity.class.getName(), terms.intent.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, terms.intent).setup().get();
        info.findViewById(R.id.button2).performClick();         // "Accept"
        returnTo(main, terms.intent, info);
    }

    /** Hands a finished screen's result to the launcher and brings the launcher back. */
    static void returnTo(ActivityController<? extends Activity> below, Intent request, Activity finished) {
        shadowOf(below.get()).receiveResult(request, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        below.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the pickers of the open date-of-birth dialog to the date and presses OK. */
    static void enterBirthDate(Calendar date) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (NumberPicker picker : pickers(dialog.getWindow().getDecorView())) {
            if (picker.getMaxValue() == 11) {
                picker.setValue(date.get(Calendar.MONTH));
            } else if (picker.getMaxValue() > 31) {
                picker.setValue(date.get(Calendar.YEAR));
            } else {
                picker.setValue(date.get(Calendar.DAY_OF_MONTH));
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<NumberPicker> pickers(View v) {
        List<NumberPicker> found = new ArrayList<>();
        if (v instanceof NumberPicker) {
            found.add((NumberPicker) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(pickers(((ViewGroup) v).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * A user at the home screen: terms accepted, born in 1990, the setup wizard left with back
     * (its result is not read).
     */
    static ActivityController<MainActivity> userAtHome() {
        newProcess();
        ActivityController<MainActivity> main = launch();
        acceptTerms(main);
        Calendar dob = Calendar.getInstance();
        dob.set(1990, Calendar.MAY, 20);
        enterBirthDate(dob);
        ShadowActivity.IntentForResult wizard = shadowOf(main.get()).getNextStartedActivityForResult();
        shadowOf(main.get()).receiveResult(wizard.intent, Activity.RESULT_CANCELED, null);
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
