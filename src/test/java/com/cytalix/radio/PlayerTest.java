package com.cytalix.radio;

import static com.cytalix.radio.StartApp.*;
import static com.cytalix.radio.Support.*;
import static org.junit.Assert.*;

import androidx.media3.common.Player;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        url = serve(wav(120), "audio/wav") + "/tone.wav";
    }

    private int seen;

    /** Waits for the page to get this state after the ones already seen. */
    private void expect(String listener, String state) {
        waitFor(state, () -> events(listener, "state").subList(seen, events(listener, "state").size()).contains(state));
        seen = events(listener, "state").lastIndexOf(state) + 1;
    }

    @Test public void playsAndIsControlled() throws Exception {
        String state = send(a, "ImpPlayer", "addListener", "{\"eventName\":\"state\"}");
        String meta = send(a, "ImpPlayer", "addListener", "{\"eventName\":\"meta\"}");
        assertEquals("No stream address", error(call(a, "play", "{}")));
        assertEquals("Nothing to resume", error(call(a, "resume", "{}")));

        data(call(a, "play", "{\"url\":\"" + url + "\",\"title\":\"Tone FM\"}"));
        expect(state, "playing");
        assertTrue(events(meta, "title").contains("Tone FM"));
        // Robolectric's audio output takes a buffered stream at once: the steps below keep the clock still.
        data(call(a, "pause", "{}"));
        expect(state, "paused");
        JSObject status = data(call(a, "getStatus", "{}"));
        assertFalse(status.getBool("playing"));
        assertEquals(120, status.getDouble("duration"), 0.1);
        data(call(a, "resume", "{}"));
        expect(state, "playing");
        data(call(a, "seek", "{\"position\":40}"));
        assertTrue(data(call(a, "getStatus", "{}")).getDouble("position") >= 40);
        data(call(a, "setVolume", "{\"volume\":0.4}"));
        assertEquals(0.4f, player.getVolume(), 0.001);
        data(call(a, "stop", "{}"));
        expect(state, "idle");
        assertEquals("Nothing to resume", error(call(a, "resume", "{}")));
    }
}
