/*
 * Keeps one wake-up alarm config in SharedPreferences and schedules its next firing with
 * AlarmManager. When the alarm fires, it starts PlaybackService in alarm mode with the stored url,
 * title and art. schedule saves the config and cancels before setting, so at most one alarm is
 * pending for this receiver. onReceive also reschedules after boot, a package replace or an
 * exact-alarm permission change. Alarms with no days that are not daily are disabled after they
 * fire once.
 */
package com.cytalix.radio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("cytalix_alarm", Context.MODE_PRIVATE); }
    /**
     * cancel and set both build this same request code and intent, so they refer to the same
     * PendingIntent.
     */
    static PendingIntent pending(Context c) {
        return PendingIntent.getBroadcast(c, 77,
            new Intent(c, AlarmReceiver.class).setAction("com.cytalix.radio.ALARM_FIRE"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** cfg: {url,title,art,enabled,hour,minute,days:[1..7],daily:bool}. Days use java.util.Calendar (1=Sun..7=Sat). */
    static long schedule(Context c, JSONObject cfg) {
        // The config is saved even when disabled, so a later reschedule reads the current state.
        prefs(c).edit().putString("cfg", cfg.toString()).apply();
        AlarmManager am = c.getSystemService(AlarmManager.class);
        am.cancel(pending(c));
        if (!cfg.optBoolean("enabled")) return 0;
        Calendar now = Calendar.getInstance();
        Calendar t = Calendar.getInstance();
        t.set(Calendar.HOUR_OF_DAY, cfg.optInt("hour", 6));
        t.set(Calendar.MINUTE, cfg.optInt("minute", 30));
        t.set(Calendar.SECOND, 0); t.set(Calendar.MILLISECOND, 0);
        JSONArray days = cfg.optJSONArray("days");
        // Starts at today's time and adds days until the time is in the future and its weekday is
        // allowed. For example, it is Wednesday 07:00, the alarm is 06:30 and days is [2]
        // (Monday): Wednesday 06:30 has passed, so it moves to the next Monday at 06:30. If no
        // weekday ever matches, eight increments leave it eight days ahead.
        for (int i = 0; i < 8; i++) {
            if (t.after(now) && (days == null || days.length() == 0 || containsDay(days, t.get(Calendar.DAY_OF_WEEK)))) break;
            t.add(Calendar.DATE, 1);
        }
        // Opens MainActivity when the user taps the alarm shown by the system.
        PendingIntent show = PendingIntent.getActivity(c, 78, new Intent(c, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE);
        try {
            // setAlarmClock is not affected by Doze / battery restrictions — a real alarm
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(t.getTimeInMillis(), show), pending(c));
        } catch (SecurityException e) {
            // Fallback when exact alarms are refused; this alarm may not fire at the exact time.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.getTimeInMillis(), pending(c));
        }
        // Trigger time in epoch milliseconds, or 0 when the alarm is disabled.
        return t.getTimeInMillis();
    }

    static boolean containsDay(JSONArray days, int d) {
        for (int i = 0; i < days.length(); i++) if (days.optInt(i) == d) return true;
        return false;
    }
    static void reschedule(Context c) {
        // A corrupt config is ignored, and "{}" has no enabled flag, so a missing config just
        // cancels the alarm.
        try { schedule(c, new JSONObject(prefs(c).getString("cfg", "{}"))); } catch (Exception ignored) {}
    }

    @Override public void onReceive(Context c, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(action)) {
            reschedule(c); return;
        }
        JSONObject cfg;
        // With an empty config the service gets url "" and title "Cytalix".
        try { cfg = new JSONObject(prefs(c).getString("cfg", "{}")); } catch (Exception e) { cfg = new JSONObject(); }
        Intent svc = new Intent(c, PlaybackService.class).setAction(PlaybackService.ACTION_ALARM)
            .putExtra("url", cfg.optString("url", ""))
            .putExtra("title", cfg.optString("title", "Cytalix"))
            .putExtra("art", cfg.optString("art", ""));
        // If the service fails to start, the error is swallowed so the code below still disables
        // or reschedules the alarm.
        try { ContextCompat.startForegroundService(c, svc); } catch (Exception ignored) {}
        JSONArray days = cfg.optJSONArray("days");
        // A one-shot alarm has already fired, so it is only marked disabled and not cancelled.
        if ((days == null || days.length() == 0) && !cfg.optBoolean("daily")) {
            try { cfg.put("enabled", false); prefs(c).edit().putString("cfg", cfg.toString()).apply(); } catch (Exception ignored) {}
        } else {
            reschedule(c);
        }
    }
}
