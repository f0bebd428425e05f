/*
 * Copies an HTTP audio stream into a file on a background thread until a time limit or a stop.
 * start ends any earlier run, resets the shared progress fields and spawns a thread that runs
 * record; stop clears the thread field and cuts the open connection. The thread field decides
 * which run owns the output: a run writes data and reports errors only while the field still holds
 * its own thread, so a replaced or stopped run goes quiet. bytes, started, name and error are
 * volatile so other threads can poll progress.
 */
package com.cytalix.radio;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Records a live stream, byte for byte, into the app's Music/Cytalix folder. */
final class Recorder {
    private final Context ctx;
    /**
     * The current run's thread, or null once stopped; record checks it after every read.
     */
    private volatile Thread thread;
    /**
     * The latest run's connection, kept so stop can disconnect it from another thread.
     */
    private volatile HttpURLConnection conn;
    volatile long bytes;
    volatile long started;
    volatile String name = "";
    volatile String error;

    Recorder(Context c) { ctx = c.getApplicationContext(); }

    /**
     * The limit is computed in long: 30 minutes gives started + 1,800,000 ms. With 0 or fewer
     * minutes the read loop never runs and the file stays empty.
     */
    synchronized void start(String url, String title, int maxMinutes) {
        stop();
        bytes = 0; name = ""; error = null;
        started = System.currentTimeMillis();
        Thread t = new Thread(() -> record(url, title, started + maxMinutes * 60_000L), "cytalix-recorder");
        thread = t;
        t.start();
    }

    boolean isRunning() { Thread t = thread; return t != null && t.isAlive(); }

    /** Ends the run; what was read so far stays in the file. */
    void stop() {
        Thread t = thread;
        thread = null;
        HttpURLConnection c = conn;
        // Cutting the connection ends a read in progress; off the caller's thread, where it may block.
        if (t != null && c != null) new Thread(c::disconnect, "cytalix-recorder-stop").start();
    }

    private void record(String url, String title, long end) {
        Thread self = Thread.currentThread();
        HttpURLConnection c = null;
        try {
            if (url == null || url.isEmpty()) throw new IOException("No stream address");
            c = (HttpURLConnection) new URL(url).openConnection();
            conn = c;
            c.setConnectTimeout(15000); c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "Cytalix/1.1 (Android) recorder");
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("The stream answered HTTP " + code);
            File dir = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Cytalix");
            dir.mkdirs();
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date(started));
            // Each run of other characters becomes one underscore, so a title of "Jazz & Soul"
            // gives "Jazz_Soul". A null title throws here and is reported as a failure.
            File f = new File(dir, title.replaceAll("[^A-Za-z0-9._-]+", "_") + "-" + stamp + extension(c.getContentType()));
            name = f.getName();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[16384];
                int n;
                // Checked after each read, so nothing read after a stop() is written.
                while (System.currentTimeMillis() < end && (n = in.read(buf)) > 0 && thread == self) {
                    out.write(buf, 0, n);
                    bytes += n;
                }
            }
        } catch (Exception e) {
            // A stop() that cut the connection is not an error.
            if (thread == self) error = "Recording failed: " + (e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (c != null) c.disconnect();
            // conn is cleared only if no newer run has replaced it.
            if (conn == c) conn = null;
        }
    }

    /**
     * The first matching substring wins, so "audio/aacp" gives .aac, and a null or unknown type
     * falls back to .mp3.
     */
    private static String extension(String type) {
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (t.contains("aac")) return ".aac";
        if (t.contains("ogg")) return ".ogg";
        if (t.contains("wav")) return ".wav";
        if (t.contains("flac")) return ".flac";
        return ".mp3";
    }
}
