/*
 * Drives the recorder plugin calls against a local HTTP stream and against an address expected to
 * refuse the connection. The server writes a 4000-byte chunk and then blocks on a semaphore, so
 * the test decides when the second chunk arrives. The test polls svc.recorder.bytes to see each
 * chunk land, then checks the status fields and the saved file's length.
 */
package com.cytalix.radio;

import static com.cytalix.radio.StartApp.*;
import static com.cytalix.radio.Support.*;
import static org.junit.Assert.*;

import android.os.Environment;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    @Test public void recordsALiveStreamUntilStopped() throws Exception {
        Semaphore more = new Semaphore(0);
        // Each of the two passes writes and flushes 4000 zero bytes, then waits up to 20 s for a
        // permit, so the stream carries 8000 bytes in all.
        String url = serve(x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, 0);
            OutputStream o = x.getResponseBody();
            try {
                for (int i = 0; i < 2; i++) {
                    o.write(new byte[4000]);
                    o.flush();
                    more.tryAcquire(20, TimeUnit.SECONDS);
                }
            } catch (Exception ignored) { }
        }) + "/live";
        PlaybackService svc = service();
        MainActivity a = launch().get();
        data(call(a, "recordStart", "{\"url\":\"" + url + "\",\"title\":\"Live Show\"}"));
        // Polls for at most 100 × 50 ms = 5 s for the first chunk to be counted.
        for (int t = 0; t < 100 && svc.recorder.bytes < 4000; t++) Thread.sleep(50);
        JSObject st = data(call(a, "recordStatus", "{}"));
        assertTrue(st.getBool("running"));
        assertEquals(4000, st.getLong("bytes"));
        // The title's space becomes an underscore, followed by a stamp of 8 digits, a dash and 6
        // digits.
        assertTrue(st.getString("name").matches("Live_Show-\\d{8}-\\d{6}\\.mp3"));
        // This one-second pause before the second chunk is what makes seconds ≥ 1 hold below.
        Thread.sleep(1000);
        more.release();
        for (int t = 0; t < 100 && svc.recorder.bytes < 8000; t++) Thread.sleep(50);
        st = data(call(a, "recordStatus", "{}"));
        assertEquals(8000, st.getLong("bytes"));
        assertTrue(st.getLong("seconds") >= 1);

        data(call(a, "recordStop", "{}"));
        assertFalse(data(call(a, "recordStatus", "{}")).getBool("running"));
        File f = new File(a.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Cytalix/" + st.getString("name"));
        assertEquals(8000, f.length());
        // Frees the handler from its second wait, so the server thread does not sit out the 20 s
        // timeout.
        more.release();
    }

    @Test public void anUnreachableStreamReportsItsError() throws Exception {
        service();
        MainActivity a = launch().get();
        data(call(a, "recordStart", "{\"url\":\"http://127.0.0.1:9/live\"}"));
        // Waits up to 5 s for the recorder to stop by itself once the connection fails.
        for (int t = 0; t < 100 && PlaybackService.instance.recorder.isRunning(); t++) Thread.sleep(50);
        JSObject st = data(call(a, "recordStatus", "{}"));
        assertFalse(st.getBool("running"));
        assertTrue(st.getString("error"), st.getString("error").startsWith("Recording failed: "));
    }
}
