package com.cytalix.radio;

import static com.cytalix.radio.StartApp.answers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the tests: a local HTTP server, a PCM WAV, and reading what the page received. */
final class Support {
    private Support() {}

    /** Serves one handler on this machine; returns the base address. */
    static String serve(HttpHandler h) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", h);
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    static String serve(byte[] body, String type) throws Exception {
        return serve(x -> {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream o = x.getResponseBody()) { o.write(body); }
        });
    }

    /** A mono 8 kHz 8-bit PCM WAV holding a soft tone (under 1 MB, which ExoPlayer loads in one go). */
    static byte[] wav(int seconds) {
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + 20 * Math.sin(i * 0.2)));
        return b.array();
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Small steps of the clock: a playing stream moves on only with it.
        for (int t = 0; t < 6000 && !done.getAsBoolean(); t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try { Thread.sleep(2); } catch (InterruptedException ignored) { }
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out waiting for " + what);
    }

    /** One field of every event the page's listener got. */
    static List<String> events(String listener, String field) {
        List<String> out = new ArrayList<>();
        for (JSObject o : answers(listener)) out.add(o.getJSObject("data").getString(field));
        return out;
    }

    static JSObject data(JSObject answer) {
        if (!answer.getBool("success")) throw new AssertionError("rejected: " + answer);
        return answer.getJSObject("data") == null ? new JSObject() : answer.getJSObject("data");
    }

    static String error(JSObject answer) {
        return answer.getBool("success") ? null : answer.getJSObject("error").getString("message");
    }
}
