/*
 * Robolectric tests of playback through the ImpPlayer plugin. They cover playing and controlling a
 * local WAV, the sleep timer, the proxy session that shows a page's audio, sound effects with
 * output reports, and the pure sound and output rules. Each test takes the service's session
 * player to check what the plugin calls did. Listeners registered with send deliver events that
 * the test reads by name.
 */
package com.cytalix.radio;

import static com.cytalix.radio.StartApp.*;
import static com.cytalix.radio.Support.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    PlaybackService svc;
    MainActivity a;
    Player player;
    String url;

    @Before public void start() throws Exception {
        svc = service();
        a = launch().get();
        player = svc.onGetSession(null).getPlayer();
        // A 120-second WAV served over local HTTP.
        url = serve(wav(120), "audio/wav") + "/tone.wav";
    }

    /**
     * How many state events the earlier expect calls have used up.
     */
    private int seen;

    /** Waits for the page to get this state after the ones already seen. */
    private void expect(String listener, String state) {
        // Only events after seen count, so an old state cannot satisfy a new wait. With states
        // playing, paused, playing and seen at 2, only the last one matches.
        waitFor(state, () -> events(listener, "state").subList(seen, events(listener, "state").size()).contains(state));
        // lastIndexOf moves seen past the newest match, so repeats that were already there are
        // skipped as well.
        seen = events(listener, "state").lastIndexOf(state) + 1;
    }

    @Test public void playsAndIsControlled() throws Exception {
        String state = send(a, "ImpPlayer", "addListener", "{\"eventName\":\"state\"}");
        String meta = send(a, "ImpPlayer", "addListener", "{\"eventName\":\"meta\"}");
        // Play without a url, and resume before anything has played, both fail with a message.
        assertEquals("No stream address", error(call(a, "play", "{}")));
        assertEquals("Nothing to resume", error(call(a, "resume", "{}")));

        data(call(a, "play", "{\"url\":\"" + url + "\",\"title\":\"Tone FM\"}"));
        expect(state, "playing");
        assertTrue(events(meta, "title").contains("Tone FM"));
        // Robolectric's audio output takes a buffered stream at once: the steps below keep the clock still.
        // A pause is reported only from READY, so the tone must not be buffering again when it comes.
        waitFor("steady play", player::isPlaying);
        data(call(a, "pause", "{}"));
        expect(state, "paused");
        JSObject status = data(call(a, "getStatus", "{}"));
        assertFalse(status.getBool("playing"));
        // Duration is reported in seconds.
        assertEquals(120, status.getDouble("duration"), 0.1);
        data(call(a, "resume", "{}"));
        expect(state, "playing");
        data(call(a, "seek", "{\"position\":40}"));
        // seek takes seconds, while the player holds milliseconds.
        assertEquals(40_000, player.getCurrentPosition());
        data(call(a, "setVolume", "{\"volume\":0.4}"));
        assertEquals(0.4f, player.getVolume(), 0.001);
        data(call(a, "stop", "{}"));
        expect(state, "idle");
        // After stop there is nothing left to resume.
        assertEquals("Nothing to resume", error(call(a, "resume", "{}")));

        svc.onDestroy();
        // Once the service is gone and cannot be bound again, plugin calls fail with a connection
        // error.
        shadowOf(a.getApplication()).declareComponentUnbindable(new ComponentName(a, PlaybackService.class));
        assertEquals("Could not connect to the player", error(call(a, "getStatus", "{}")));
    }

    @Test public void sleepTimerFadesOutAndPauses() {
        String remote = send(a, "ImpPlayer", "addListener", "{\"eventName\":\"remote\"}");
        data(call(a, "play", "{\"url\":\"" + url + "\"}"));
        waitFor("the play and its volume", player::getPlayWhenReady);
        data(call(a, "setVolume", "{\"volume\":0.8}"));
        data(call(a, "sleep", "{\"minutes\":1}"));
        // minutes 0 cancels the timer set just before, so 61 seconds later play and volume are
        // untouched.
        data(call(a, "sleep", "{\"minutes\":0}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(player.getPlayWhenReady());
        assertEquals(0.8f, player.getVolume(), 0.001);

        data(call(a, "sleep", "{\"minutes\":1}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        // With 5 seconds left, the volume has faded to about half of 0.8.
        assertEquals(0.4f, player.getVolume(), 0.05);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        idle(100);
        assertFalse(player.getPlayWhenReady());
        // After the timer pauses, the volume is put back for the next play, and the page hears
        // pause, then sleep.
        assertEquals(0.8f, player.getVolume(), 0.001);
        assertEquals(Arrays.asList("pause", "sleep"), events(remote, "action"));
    }

    @Test public void proxyShowsThePagesAudioAndSendsRemoteKeysBack() throws Exception {
        String remote = send(a, "ImpPlayer", "addListener", "{\"eventName\":\"remote\"}");
        // 0.7 is the volume to restore when the proxy ends.
        data(call(a, "setVolume", "{\"volume\":0.7}"));
        data(call(a, "proxyStart", "{\"title\":\"Page Song\",\"artist\":\"DJ\"}"));
        waitFor("the silent loop", () -> player.isPlaying());
        assertEquals("Page Song", String.valueOf(player.getMediaMetadata().title));
        // The proxy's loop plays at volume 0, so only the page's own audio is heard while the
        // session shows its title.
        assertEquals(0f, player.getVolume(), 0);

        ListenableFuture<MediaController> car = new MediaController.Builder(a,
                new SessionToken(a, new ComponentName(a, PlaybackService.class))).buildAsync();
        waitFor("a second controller", car::isDone);
        // A pause from another controller reaches the page as a remote pause action.
        car.get().pause();
        waitFor("the remote key", () -> events(remote, "action").contains("pause"));

        data(call(a, "proxyStop", "{}"));
        assertEquals(0, player.getMediaItemCount());
        // proxyStop empties the player and restores the earlier volume.
        assertEquals(0.7f, player.getVolume(), 0.001);
    }

    @Test public void soundEffectsAndOutputsAreReported() {
        String output = send(a, "ImpPlayer", "addListener", "{\"eventName\":\"output\"}");
        // eq holds ten band gains, here boosting the lowest two.
        data(call(a, "setSound", "{\"cfg\":{\"enabled\":true,\"eq\":[6,4,0,0,0,0,0,0,0,0],\"bass\":6,\"night\":0.5}}"));
        JSObject st = data(call(a, "soundStatus", "{}"));
        assertTrue(st.getString("active").startsWith("eq"));
        data(call(a, "setEq", "{\"preset\":\"vocal\"}"));
        // A preset is saved in prefs under sound, by its display name.
        assertTrue(svc.library().prefs().getString("sound", "").contains("Vocal Clarity"));

        AudioManager am = a.getSystemService(AudioManager.class);
        // Adding wired headphones as an active output makes the service report the kind
        // headphones, both as an event and in soundStatus.
        shadowOf(am).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
                .build(), true);
        idle(100);
        assertEquals(Arrays.asList("headphones"), events(output, "kind"));
        assertEquals("headphones", data(call(a, "soundStatus", "{}")).getString("kind"));
    }

    @Test public void soundAndOutputRules() throws Exception {
        double[] low = {3, 0, 0, 0, 0, 0, 0, 0, 0, 5}, flat = new double[10];
        // Below the first band gainAt returns band 0's gain, and above the last it returns band
        // 9's. At √(31·62), the geometric middle of the first two bands, it returns 1.5, halfway
        // from 3 to 0, so bands blend on a log-frequency scale.
        assertEquals(3, ImpSound.gainAt(20, low, 0, 0), 1e-9);
        assertEquals(5, ImpSound.gainAt(16000, low, 0, 0), 1e-9);
        assertEquals(1.5, ImpSound.gainAt(Math.sqrt(31 * 62), low, 0, 0), 1e-9);
        // On a flat eq, the third and fourth arguments add their own curves. The third gives about
        // 5 at 2800 Hz; the fourth gives 6 at 8000 Hz and nothing at 3000 Hz.
        assertEquals(5, ImpSound.gainAt(2800, flat, 1, 0), 0.01);
        assertEquals(6, ImpSound.gainAt(8000, flat, 0, 1), 1e-9);
        assertEquals(0, ImpSound.gainAt(3000, flat, 0, 1), 0.01);
        // eqOf clamps each band to ±12 and pads a short array with zeros to ten bands; no eq at
        // all gives all zeros.
        assertArrayEquals(new double[]{12, -12, 0, 0, 0, 0, 0, 0, 0, 0},
                ImpSound.eqOf(new JSONObject("{\"eq\":[20,-20]}")), 0);
        assertArrayEquals(flat, ImpSound.eqOf(new JSONObject()), 0);

        // kindOf reads the name as well as the type. This Bluetooth device named as a car radio
        // gives car, but a built-in speaker whose name contains "Car" stays speakers.
        assertEquals("car", PlaybackService.kindOf(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "My VW Radio"));
        assertEquals("speakers", PlaybackService.kindOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Carbon speaker"));
        assertEquals("headphones", PlaybackService.kindOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, null));
        assertEquals("tv", PlaybackService.kindOf(AudioDeviceInfo.TYPE_HDMI, "Living room"));

        // legacySound turns an old preset name into sound JSON: bass becomes a bass of 6, while
        // flat and null become empty objects.
        assertEquals(6, new JSONObject(PlaybackService.legacySound("bass")).getInt("bass"));
        assertEquals("{}", PlaybackService.legacySound("flat"));
        assertEquals("{}", PlaybackService.legacySound(null));
    }
}
