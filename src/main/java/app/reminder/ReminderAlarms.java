/*
 * Keeps one daily reminder alarm in step with the stored goal preferences. rescheduleReminder
 * reads the preferences and then does one of two things: it schedules a repeating alarm at the
 * next occurrence computed by nextTriggerMillis, or it cancels the alarm. Both paths build the
 * same broadcast PendingIntent for AlarmReceiver, so a new schedule replaces the old one and a
 * cancel matches it.
 */
package app.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import app.data.WorkoutPrefs;

import com.goebl.myworkouts.MyWorkoutsApp;
import com.goebl.myworkouts.goals.AlarmReceiver;

import java.util.Calendar;
import java.util.Date;

public class ReminderAlarms {

    // next occurrence of the given time of day, today or tomorrow
    public static long nextTriggerMillis(String timeOfDay /* "HHMM" */) {
        // The time is a four-digit HHMM string read as a number: "0730" gives 730, so h = 7 and m
        // = 30.
        int t = Integer.parseInt(timeOfDay); // parse HHMM
        int h = t / 100;
        int m = t % 100;
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, h);
        startTime.set(Calendar.MINUTE, m);
        startTime.set(Calendar.SECOND, 0);
        // If that time has already passed today, the trigger moves to tomorrow; at 08:00, for
        // example, "0730" yields 07:30 on the next day.
        if (startTime.before(Calendar.getInstance())) {
            startTime.add(Calendar.DAY_OF_MONTH, 1);
        }
        return startTime.getTimeInMillis();
    }

    public static void rescheduleReminder(SharedPreferences prefs) {
        WorkoutPrefs pref = new WorkoutPrefs();
        pref.stashPrefs(prefs);

        Context ctx = MyWorkoutsApp.getAppContext();
        // The goal and its notification must both be enabled; otherwise any existing alarm is
        // cancelled.
        if (pref.goalEnabled && pref.goalNotificationEnabled) {
            long millis = nextTriggerMillis(pref.goalNotificationTime);
            String scheduleMessage = "setting next ntf to " + new Date(millis);
            // From Android M on, setRepeating is used and earlier versions use
            // setInexactRepeating. RTC alarms fire by wall-clock time without waking the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String alarmMessage = "setAlarmM " + new Date(millis);
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                if (am != null)
                    am.setRepeating(AlarmManager.RTC, millis, AlarmManager.INTERVAL_DAY,
                            PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, AlarmReceiver.class), 0));
                else Log.w("workouts-GNU", "alarm service instance null");
            } else {
                String alarmMessage = "setAlarmPreM " + new Date(millis);
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                if (am != null)
                    am.setInexactRepeating(AlarmManager.RTC, millis, AlarmManager.INTERVAL_DAY,
                            PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, AlarmReceiver.class), 0));
                else Log.w("workouts-GNU", "alarm service instance null");

            }
        } else {
            AlarmManager m = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (m != null)
                m.cancel(PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, AlarmReceiver.class), 0));
            else Log.w("workouts-GNU", "alarm service instance null");
        }
    }

}
