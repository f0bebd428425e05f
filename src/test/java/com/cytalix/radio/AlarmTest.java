/*
 * Robolectric tests of the wake-up alarm. The page sets the alarm through plugin calls, and the
 * test checks what AlarmManager holds. It then plays Android's part in firing the alarm and
 * inspects the player the service built. Each test first starts the playback service and launches
 * the main screen.
 */
package com.cytalix.radio;

import static com.cytalix.radio.StartApp.*;
import static com.cytalix.radio.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.common.Player;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    Application app = RuntimeEnvironment.getApplication();
    AlarmManager am = app.getSystemService(AlarmManager.class);
    PlaybackService svc;
    MainActivity a;

    @Before public void start() {
        svc = service();
        a = launch().get();
    }

    /** Android firing the alarm: the receiver gets its broadcast, then the service the start it asked for. */
    private void fire() {
        shadowOf(app).clearStartedServices();
        // Takes the PendingIntent of the next scheduled alarm and recovers the broadcast it will
        // send.
        Intent fired = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        new AlarmReceiver().onReceive(app, fired);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PlaybackService.ACTION_ALARM, start.getAction());
        // Robolectric only records that a service was started, so the command is handed to the
        // service directly.
        svc.onStartCommand(start, 0, 1);
    }

    @Test public void setsTheNextAlarmOnTheChosenWeekday() throws Exception {
        // Day 2 lands on Calendar.MONDAY, so days use Calendar's numbering, where Sunday is 1.
        long next = data(call(a, "setAlarm", "{\"enabled\":true,\"hour\":7,\"minute\":15,\"days\":[2]}")).getLong("next");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(next);
        assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
        assertTrue(next > System.currentTimeMillis() && next - System.currentTimeMillis() <= 7 * 86_400_000L);
        // The alarm is set as an alarm clock, and its trigger time equals the returned next.
        assertEquals(next, am.getNextAlarmClock().getTriggerTime());
        assertEquals(am.canScheduleExactAlarms(), data(call(a, "canExactAlarm", "{}")).getBool("value"));

        assertEquals(0, data(call(a, "setAlarm", "{\"enabled\":false}")).getLong("next"));
        assertNull(am.getNextAlarmClock());
        data(call(a, "setAlarm", "{\"enabled\":true,\"daily\":true}"));
        // With the alarm gone, as after a reboot, the boot broadcast must arm it again from the
        // saved settings.
        am.cancel(AlarmReceiver.pending(app));
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(am.getNextAlarmClock());
    }

    @Test public void aOneShotAlarmPlaysTheStationFadingInThenDisablesItself() throws Exception {
        String url = serve(wav(60), "audio/wav") + "/wake.wav";
        data(call(a, "setAlarm", "{\"enabled\":true,\"url\":\"" + url + "\",\"title\":\"Wake FM\"}"));
        fire();
        Player player = svc.onGetSession(null).getPlayer();
        assertEquals(url, player.getCurrentMediaItem().mediaId);
        // The fade-in starts near silence.
        assertTrue(player.getVolume() < 0.1f);
        assertEquals(R.drawable.ic_notif, shadowOf(svc).getLastForegroundNotification().getSmallIcon().getResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Fifteen seconds on, the volume is 16 of 30 steps toward 0.85, about 0.45.
        assertEquals(0.85f * 16 / 30, player.getVolume(), 0.01);
        svc.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // With no days given the alarm is one-shot, so once it has played, its saved cfg reads
        // enabled false.
        assertFalse(new JSONObject(AlarmReceiver.prefs(app).getString("cfg", "")).getBoolean("enabled"));
    }

    @Test public void aRepeatingAlarmWithoutAStationPlaysTheBedAndStaysArmed() throws Exception {
        data(call(a, "setAlarm", "{\"enabled\":true,\"days\":[1,2,3,4,5,6,7]}"));
        // A page session is running when the alarm fires, and the alarm's playback takes its
        // place.
        data(call(a, "proxyStart", "{\"title\":\"Page Song\"}"));
        fire();
        Player player = svc.onGetSession(null).getPlayer();
        // Without a station, the bundled bed plays at 0.85 at once, looped with REPEAT_MODE_ONE.
        assertEquals(0.85f, player.getVolume(), 0.001);
        assertEquals("asset:///public/jingles/bed-30s.mp3", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        // With every day chosen, the alarm stays scheduled and enabled after firing.
        assertNotNull(am.getNextAlarmClock());
        assertTrue(new JSONObject(AlarmReceiver.prefs(app).getString("cfg", "")).getBoolean("enabled"));
    }
}
