/*
 * Exposes native playback and device utilities to the web layer as a Capacitor plugin. Playback
 * commands go through withController, which runs them on the main thread right away when the
 * MediaController is connected, or queues them until the async build started by connect()
 * completes; a failed build rejects everything queued. Player callbacks and the PlaybackService
 * static callbacks set in load() are forwarded to the web side as "state", "meta", "remote" and
 * "output" events. Service features such as proxying, EQ, sleep and recording run through svc,
 * which waits for the controller before using PlaybackService.instance. The remaining methods call
 * Android APIs directly, and handleOnDestroy releases the controller, the speech engine and the
 * static callbacks.
 */
package com.cytalix.radio;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridge between the web UI and the native player service.
 */
@CapacitorPlugin(name = "ImpPlayer")
public class ImpPlayerPlugin extends Plugin {

    /**
     * Null until the async build succeeds; withController resets it to null when it decides to
     * reconnect.
     */
    private MediaController controller;
    /**
     * Non-null while a connection is being built or has been built, so connect() starts at most
     * one build at a time; it is set back to null to allow a retry.
     */
    private ListenableFuture<MediaController> future;
    /**
     * Commands issued before the controller was usable, each mapped to its call so a failed
     * connection can reject it. Insertion order is kept, so queued commands run in the order they
     * were issued, for example play before getStatus.
     */
    private final Map<Runnable, PluginCall> pending = new LinkedHashMap<>();
    /**
     * Last requested volume, kept here so each play() applies it to the new item even when no
     * service instance exists.
     */
    private float volume = 0.85f;

    private final Player.Listener listener = new Player.Listener() {
        @Override public void onIsPlayingChanged(boolean playing) {
            // A stop is reported as "paused" only while the player is READY; stops caused by
            // buffering, ending or going idle are reported by onPlaybackStateChanged instead.
            if (playing) state("playing", null);
            else if (controller != null && controller.getPlaybackState() == Player.STATE_READY)
                state("paused", null);
        }
        @Override public void onPlaybackStateChanged(int s) {
            if (s == Player.STATE_BUFFERING) state("buffering", null);
            else if (s == Player.STATE_ENDED) state("ended", null);
            else if (s == Player.STATE_IDLE) state("idle", null);
        }
        @Override public void onPlayerError(PlaybackException e) {
            // Turns the error code name into readable text, e.g.
            // ERROR_CODE_IO_NETWORK_CONNECTION_FAILED becomes "io network connection failed".
            state("error", e.getErrorCodeName().replace("ERROR_CODE_", "").replace('_', ' ')
                .toLowerCase());
        }
        @Override public void onMediaMetadataChanged(MediaMetadata m) {
            JSObject o = new JSObject();
            // Missing fields are sent as empty strings, so the web side always receives three
            // strings.
            o.put("title", m.title != null ? m.title.toString() : "");
            o.put("artist", m.artist != null ? m.artist.toString() : "");
            o.put("station", m.station != null ? m.station.toString() : "");
            // The last argument keeps the event if no listener is registered yet, so a page that
            // attaches later still gets the latest value.
            notifyListeners("meta", o, true);
        }
    };

    @Override
    public void load() {
        // forward remote control actions to the web app as events
        PlaybackService.remoteListener = action -> {
            JSObject o = new JSObject();
            o.put("action", action);
            notifyListeners("remote", o, true);
        };
        PlaybackService.outputListener = (kind, name) -> {
            JSObject o = new JSObject();
            o.put("kind", kind);
            o.put("name", name);
            notifyListeners("output", o, true);
        };
        // Connecting at load time means the first play() usually finds a ready controller instead
        // of queueing.
        connect();
    }

    private void connect() {
        if (future != null) return;
        SessionToken token = new SessionToken(getContext(),
            new ComponentName(getContext(), PlaybackService.class));
        future = new MediaController.Builder(getContext(), token).buildAsync();
        // The completion callback runs on the main executor, so controller and pending are only
        // touched on the main thread, the same thread withController uses.
        future.addListener(() -> {
            try {
                controller = future.get();
                controller.addListener(listener);
                // Queued commands run in insertion order, and each one resolves or rejects its own
                // call.
                for (Runnable r : pending.keySet()) r.run();
            } catch (Exception e) {
                future = null; // allow a retry
                // The calls that waited for this connection fail instead of waiting forever.
                for (PluginCall c : pending.values()) c.reject("Could not connect to the player");
            }
            // Cleared after both success and failure, so no queued command runs or is rejected
            // twice.
            pending.clear();
        }, ContextCompat.getMainExecutor(getContext()));
    }

    private void withController(PluginCall call, Runnable r) {
        // always hop to the main thread, where the MediaController is used
        getActivity().runOnUiThread(() -> {
            // isConnected also catches a controller that was built earlier but has since lost its
            // session.
            if (controller != null && controller.isConnected()) {
                r.run();
            } else {
                // The runnable itself is the key, so each call adds its own entry even when calls
                // repeat.
                pending.put(r, call);
                // if connecting failed or finished without a usable controller, reconnect
                if (future == null || future.isDone()) {
                    // A finished future without a usable controller means the earlier attempt
                    // failed or disconnected; clearing future lets connect() pass its guard. While
                    // a build is still running, the queued command simply waits for it.
                    future = null; controller = null; connect();
                }
            }
        });
    }

    /**
     * Sends a "state" event; the message field is only added when one is given, which here is only
     * for errors.
     */
    private void state(String s, String message) {
        JSObject o = new JSObject();
        o.put("state", s);
        if (message != null) o.put("message", message);
        notifyListeners("state", o, true);
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        // A missing or empty url is rejected before anything is queued on the controller.
        if (url == null || url.isEmpty()) { call.reject("No stream address"); return; }
        String title = call.getString("title", "My Radio");
        String artist = call.getString("artist", "");
        String artwork = call.getString("artwork", "");
        // Boolean.TRUE.equals treats a null result as false.
        boolean live = Boolean.TRUE.equals(call.getBoolean("live", false));

        MediaMetadata.Builder mb = new MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle("My Radio")
            .setStation(live ? title : null);
        if (artwork != null && !artwork.isEmpty()) mb.setArtworkUri(Uri.parse(artwork));

        MediaItem.Builder ib = new MediaItem.Builder()
            .setUri(Uri.parse(url))
            .setMediaId(url)
            .setMediaMetadata(mb.build());
        // An empty live configuration marks the item as live with default settings, which is what
        // makes isCurrentMediaItemLive true in resume().
        if (live) ib.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().build());

        MediaItem item = ib.build();
        withController(call, () -> {
            // Skipped when no service instance exists; playback still goes ahead through the
            // controller.
            if (PlaybackService.instance != null) PlaybackService.instance.appPlayed();
            // Order matters: the item replaces the playlist, prepare starts loading it, and the
            // volume is set before play so the first audio uses it.
            controller.setMediaItem(item);
            controller.prepare();
            controller.setVolume(volume);
            controller.play();
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        withController(call, () -> { controller.pause(); call.resolve(); });
    }

    @PluginMethod
    public void resume(PluginCall call) {
        withController(call, () -> {
            // After stop() clears the items the playlist is empty, so there is nothing to restart.
            if (controller.getMediaItemCount() == 0) { call.reject("Nothing to resume"); return; }
            // After an error or a stop the player is IDLE and must be prepared again before play
            // has any effect.
            if (controller.getPlaybackState() == Player.STATE_IDLE) controller.prepare();
            // For a live item this jumps to the default live position rather than continuing from
            // where it paused.
            if (controller.isCurrentMediaItemLive()) controller.seekToDefaultPosition();
            controller.play();
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        withController(call, () -> {
            controller.stop();
            // Clearing the items makes a later resume() reject with "Nothing to resume" instead of
            // replaying the old stream.
            controller.clearMediaItems();
            call.resolve();
        });
    }

    @PluginMethod
    public void seek(PluginCall call) {
        double seconds = call.getDouble("position", 0d);
        // Seconds become milliseconds with the fraction truncated, e.g. 12.5 becomes 12500 and
        // 1.0009 becomes 1000.
        withController(call, () -> { controller.seekTo((long) (seconds * 1000)); call.resolve(); });
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        // Stored before the command is queued, so a later play() reuses the value even if this
        // call is still waiting for the controller.
        volume = call.getFloat("volume", 0.85f);
        withController(call, () -> {
            // Prefer the service's own volume handling when it is running
            if (PlaybackService.instance != null) PlaybackService.instance.setUserVolume(volume);
            else controller.setVolume(volume);
            call.resolve();
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        withController(call, () -> {
            JSObject o = new JSObject();
            long dur = controller.getDuration();
            o.put("position", controller.getCurrentPosition() / 1000d);
            // An unknown duration, as for live streams, is reported as 0; known values become
            // seconds, e.g. 61500 ms becomes 61.5.
            o.put("duration", dur == C.TIME_UNSET ? 0d : dur / 1000d);
            o.put("playing", controller.isPlaying());
            call.resolve(o);
        });
    }

    @PluginMethod
    public void sleep(PluginCall call) {
        int minutes = call.getInt("minutes", 0);
        withController(call, () -> {
            // The minutes value, 0 when absent, is passed on as is; without a service instance the
            // call still resolves and nothing is scheduled.
            if (PlaybackService.instance != null) PlaybackService.instance.sleep(minutes);
            call.resolve();
        });
    }

    @PluginMethod
    public void setTheme(PluginCall call) {
        String color = call.getString("color", "#0e0f1a");
        getActivity().runOnUiThread(() -> {
            try {
                // An unparsable colour string throws here and is ignored, leaving the window
                // colours unchanged while the call still resolves.
                int c = Color.parseColor(color);
                Window w = getActivity().getWindow();
                w.getDecorView().setBackgroundColor(c);
                w.setStatusBarColor(c);
                w.setNavigationBarColor(c);
            } catch (Exception ignored) {}
            call.resolve();
        });
    }

    // ---- web radio ----------------------------------------------------- //

    @PluginMethod
    public void openWeb(PluginCall call) {
        Intent i = new Intent(getContext(), WebActivity.class);
        i.putExtra("url", call.getString("url", "https://music.youtube.com"));
        i.putExtra("title", call.getString("title", "My Radio"));
        i.putExtra("adblock", Boolean.TRUE.equals(call.getBoolean("adblock", true)));
        i.putExtra("art", call.getString("artwork", ""));
        // The call resolves as soon as the activity is launched, without waiting for it to open or
        // close.
        getActivity().startActivity(i);
        call.resolve();
    }

    // ---- local files --------------------------------------------------- //

    @PluginMethod
    public void pickAudio(PluginCall call) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("audio/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // The persistable grant flag is what lets onPicked keep read access beyond this session.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The result is delivered to the callback method named here.
        startActivityForResult(call, i, "onPicked");
    }

    @ActivityCallback
    private void onPicked(PluginCall call, androidx.activity.result.ActivityResult result) {
        // With no call there is nobody to answer.
        if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null) {
            call.reject("cancelled"); return;
        }
        Intent data = result.getData();
        List<Uri> uris = new ArrayList<>();
        // Several selected files arrive as ClipData and a single one as the intent data, so both
        // forms are read.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) uris.add(data.getData());

        JSArray files = new JSArray();
        for (Uri u : uris) {
            try {
                // Keeping the read permission lets stored URIs be opened again after a restart; if
                // this fails the URI is still returned.
                getContext().getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {}
            // The last path segment is the fallback name when the display-name query fails or
            // returns no row.
            String name = u.getLastPathSegment();
            try (android.database.Cursor c = getContext().getContentResolver().query(u,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) name = c.getString(0);
            } catch (Exception ignored) {}
            JSObject o = new JSObject();
            o.put("uri", u.toString());
            o.put("name", name);
            files.put(o);
        }
        JSObject ret = new JSObject();
        ret.put("files", files);
        // Resolves with {files: [{uri, name}]}; the array is empty if the result carried no URI.
        call.resolve(ret);
    }

    // ---- QR scanning -------------------------------------------------- //

    @PluginMethod
    public void scanQr(PluginCall call) {
        // Google Play services code scanner
        try {
            com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions opts =
                new com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_QR_CODE)
                    .build();
            com.google.mlkit.vision.codescanner.GmsBarcodeScanning.getClient(getActivity(), opts)
                .startScan()
                .addOnSuccessListener(barcode -> {
                    JSObject o = new JSObject();
                    o.put("text", barcode.getRawValue());
                    call.resolve(o);
                })
                .addOnCanceledListener(() -> call.reject("cancelled"))
                .addOnFailureListener(e -> call.reject(
                    e.getMessage() != null ? e.getMessage() : "Scanner unavailable"));
        } catch (Exception e) {
            // Errors thrown while building the client or starting the scan reject the call with
            // the same message.
            call.reject("Scanner unavailable");
        }
    }

    // ---- car library ------------------------------------------------- //

    @PluginMethod
    public void setLibrary(PluginCall call) {
        String json = call.getString("json", "{}");
        boolean resume = Boolean.TRUE.equals(call.getBoolean("resume", true));
        getContext().getSharedPreferences("cytalix_car", Context.MODE_PRIVATE)
            .edit().putString("library", json).putBoolean("resume", resume).apply();
        call.resolve();
    }

    // ---- service commands ------------------------------------------- //

    private void svc(java.util.function.Consumer<PlaybackService> fn, PluginCall call) {
        // Going through withController waits for the controller connection before the service
        // instance is read.
        withController(call, () -> {
            PlaybackService s = PlaybackService.instance;
            // Without a service instance the command is rejected rather than silently dropped.
            if (s == null) { call.reject("Player not ready"); return; }
            fn.accept(s);
            call.resolve();
        });
    }

    @PluginMethod
    public void proxyStart(PluginCall call) {
        String owner = call.getString("owner", "app");
        String title = call.getString("title", "My Radio");
        String artist = call.getString("artist", "");
        String artwork = call.getString("artwork", "");
        svc(s -> s.proxyStart(owner, title, artist, artwork), call);
    }

    @PluginMethod
    public void proxyState(PluginCall call) {
        boolean playing = Boolean.TRUE.equals(call.getBoolean("playing", true));
        svc(s -> s.proxyState(playing), call);
    }

    @PluginMethod
    public void proxyStop(PluginCall call) {
        svc(s -> s.proxyStop(), call);
    }

    @PluginMethod
    public void setEq(PluginCall call) {
        String preset = call.getString("preset", "flat");
        svc(s -> s.setEq(preset), call);
    }

    @PluginMethod
    public void setSound(PluginCall call) {
        // The cfg object is passed to the service as a JSON string, "{}" when absent.
        String cfg = call.getObject("cfg", new JSObject()).toString();
        svc(s -> s.setSound(cfg), call);
    }

    @PluginMethod
    public void soundStatus(PluginCall call) {
        withController(call, () -> {
            PlaybackService s = PlaybackService.instance;
            JSObject o = new JSObject();
            // Without a service instance the defaults are an empty state, "speakers" and an empty
            // name.
            o.put("active", s == null ? "" : s.soundState());
            o.put("kind", s == null ? "speakers" : s.outputKind);
            o.put("name", s == null ? "" : s.outputName);
            call.resolve(o);
        });
    }

    // ---- alarms ------------------------------------------------------ //

    @PluginMethod
    public void setAlarm(PluginCall call) {
        try {
            // The whole call payload becomes the alarm config; the returned "next" time is sent
            // back, and any exception rejects the call with its message.
            org.json.JSONObject cfg = new org.json.JSONObject(call.getData().toString());
            long next = AlarmReceiver.schedule(getContext(), cfg);
            JSObject o = new JSObject();
            o.put("next", next);
            call.resolve(o);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void canExactAlarm(PluginCall call) {
        JSObject o = new JSObject();
        boolean ok = true;
        // The exact-alarm check exists only from API 31; earlier versions always report true.
        if (Build.VERSION.SDK_INT >= 31)
            ok = getContext().getSystemService(android.app.AlarmManager.class).canScheduleExactAlarms();
        o.put("value", ok);
        call.resolve(o);
    }

    // ---- recording --------------------------------------------------- //

    @PluginMethod
    public void recordStart(PluginCall call) {
        final String url = call.getString("url");
        final String title = call.getString("title", "Radio");
        final int maxMinutes = call.getInt("maxMinutes", 120);
        // Only a missing url is rejected here; everything else is left to the recorder.
        if (url == null) { call.reject("Nothing to record"); return; }
        svc(s -> {
            // The recorder is created on first use and kept on the service for later status and
            // stop calls.
            if (s.recorder == null) s.recorder = new Recorder(s);
            s.recorder.start(url, title, maxMinutes);
        }, call);
    }

    @PluginMethod
    public void recordStop(PluginCall call) {
        svc(s -> { if (s.recorder != null) s.recorder.stop(); }, call);
    }

    @PluginMethod
    public void recordStatus(PluginCall call) {
        withController(call, () -> {
            PlaybackService s = PlaybackService.instance;
            Recorder r = s == null ? null : s.recorder;
            JSObject o = new JSObject();
            o.put("running", r != null && r.isRunning());
            o.put("bytes", r == null ? 0L : r.bytes);
            // Elapsed whole seconds since the recorder's start time in milliseconds, e.g. 90700 ms
            // ago gives 90; 0 while it has not started.
            o.put("seconds", r == null || r.started == 0 ? 0L
                : (System.currentTimeMillis() - r.started) / 1000);
            o.put("name", r == null ? "" : r.name);
            o.put("error", r == null || r.error == null ? "" : r.error);
            call.resolve(o);
        });
    }

    // ---- battery optimisation --------------------------------------- //

    @PluginMethod
    public void batteryStatus(PluginCall call) {
        android.os.PowerManager pm = getContext().getSystemService(android.os.PowerManager.class);
        JSObject o = new JSObject();
        o.put("ignoring", pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        call.resolve(o);
    }

    @PluginMethod
    public void requestBattery(PluginCall call) {
        try {
            // This asks directly for the exemption; if it cannot be launched the general settings
            // list is opened instead. Failures are ignored and the call always resolves.
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(i);
        } catch (Exception e) {
            try {
                getActivity().startActivity(new Intent(
                    android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ignored) {}
        }
        call.resolve();
    }

    // ---- text to speech --------------------------------------------- //

    private android.speech.tts.TextToSpeech tts;
    /**
     * Set only by the engine's init callback, and true only when initialisation succeeded.
     */
    private boolean ttsReady = false;

    @PluginMethod
    public void speak(PluginCall call) {
        final String text = call.getString("text", "");
        // QUEUE_FLUSH drops anything still being spoken, so a new text replaces the previous one.
        Runnable go = () -> {
            tts.setLanguage(new java.util.Locale("en", "ZA"));
            tts.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, "imp-id");
            call.resolve();
        };
        // A ready engine is reused; otherwise a new engine is created and the text is spoken from
        // its init callback.
        if (tts != null && ttsReady) { go.run(); return; }
        tts = new android.speech.tts.TextToSpeech(getContext(), status -> {
            ttsReady = status == android.speech.tts.TextToSpeech.SUCCESS;
            if (ttsReady) go.run(); else call.reject("Text-to-speech unavailable");
        });
    }

    // ---- share sheet ------------------------------------------------ //

    @PluginMethod
    public void share(PluginCall call) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, call.getString("text", ""));
        i.putExtra(Intent.EXTRA_SUBJECT, call.getString("title", "My Radio"));
        // The chooser title falls back to "Share", while the subject uses a different default.
        getActivity().startActivity(Intent.createChooser(i, call.getString("title", "Share")));
        call.resolve();
    }

    // ---- save files to Downloads ----------------------------------- //

    @PluginMethod
    public void saveFile(PluginCall call) {
        String name = call.getString("name", "cytalix.json");
        String text = call.getString("text", "");
        String mime = call.getString("mime", "application/json");
        try {
            byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // From API 29 the file goes through MediaStore into Download/Cytalix. Earlier
            // versions write to the app-specific external Downloads folder, which needs no storage
            // permission.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(android.provider.MediaStore.Downloads.RELATIVE_PATH,
                    android.os.Environment.DIRECTORY_DOWNLOADS + "/Cytalix");
                Uri u = getContext().getContentResolver()
                    .insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // insert returns null when the provider cannot create the entry, which is turned
                // into a rejection.
                if (u == null) throw new Exception("Storage unavailable");
                try (java.io.OutputStream os = getContext().getContentResolver().openOutputStream(u)) {
                    os.write(bytes);
                }
            } else {
                java.io.File dir = new java.io.File(
                    getContext().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "Cytalix");
                // The mkdirs result is not checked; if the folder is missing, opening the file
                // throws and the call is rejected.
                dir.mkdirs();
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(
                        new java.io.File(dir, name))) {
                    fos.write(bytes);
                }
            }
            JSObject o = new JSObject();
            // The returned name is the same relative path in both branches.
            o.put("name", "Cytalix/" + name);
            call.resolve(o);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // ---- import a single file as text ------------------------------ //

    @PluginMethod
    public void pickText(PluginCall call) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type can be picked; the content is decoded as text whatever it is.
        i.setType("*/*");
        startActivityForResult(call, i, "onPickedText");
    }

    @ActivityCallback
    private void onPickedText(PluginCall call, androidx.activity.result.ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK
                || result.getData() == null || result.getData().getData() == null) {
            call.reject("cancelled"); return;
        }
        try (java.io.InputStream in = getContext().getContentResolver()
                .openInputStream(result.getData().getData())) {
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            long total = 0, n;
            // The size check runs after each chunk is buffered, so the buffer can pass the limit
            // by up to one chunk: 2441 full chunks are 19,996,672 bytes and pass, and the 2442nd
            // brings 20,004,864 and throws.
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, (int) n);
                if ((total += n) > 20_000_000) throw new Exception("File too big");
            }
            JSObject o = new JSObject();
            // The bytes are decoded as UTF-8 into the "text" field.
            o.put("text", buf.toString("UTF-8"));
            call.resolve(o);
        } catch (Exception e) {
            // Exceptions without a message get a fixed fallback text.
            call.reject(e.getMessage() == null ? "Couldn't read file" : e.getMessage());
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The speech engine is shut down, the player listener removed and the controller future
        // released, and then the static service callbacks are cleared.
        if (tts != null) { tts.shutdown(); tts = null; }
        if (controller != null) controller.removeListener(listener);
        if (future != null) MediaController.releaseFuture(future);
        PlaybackService.remoteListener = null;
        PlaybackService.outputListener = null;
        super.handleOnDestroy();
    }
}
