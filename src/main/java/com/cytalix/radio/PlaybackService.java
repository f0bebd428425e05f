/*
 * Runs one ExoPlayer behind a Media3 library session that serves Android Auto and other media
 * browsers, the app's own playback, and a "proxy" mode. In proxy mode a looped silent item at
 * volume 0 carries the title and artwork, so the system media controls mirror audio the app or web
 * view plays itself. Controllers act through a ForwardingPlayer. In proxy mode it forwards play,
 * pause, next and prev through emit. Otherwise next and prev step carList, the station list chosen
 * when a car or voice request arrives. The player, session and library are built in onCreate, and
 * every other method relies on them. The fields proxy, carList, userVolume and soundJson are
 * shared by the proxy calls, the session callbacks, the sleep timer and the alarm path. The
 * service also applies sound effects, tracks the audio output device and can start as a foreground
 * alarm.
 */
package com.cytalix.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.CommandButton;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaConstants;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PlaybackService extends MediaLibraryService {

    /**
     * Main-thread handler. Sleep-timer and fade-in ticks, the alarm flag reset and device
     * callbacks run on it, and io tasks post their player and carList changes through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pool for library loads and searches off the main thread. onDestroy shuts it down, after
     * which new submissions are rejected.
     */
    private final ListeningExecutorService io =
            MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());

    /**
     * Set to null in onDestroy; the sleep and fade-in runnables check for null to stop.
     */
    private ExoPlayer player;
    private MediaLibrarySession session;
    private CarLibrary library;
    /**
     * The sleep runnable currently scheduled, kept so a later sleep call or onDestroy can cancel
     * it.
     */
    private Runnable sleepTask;
    /**
     * Level restored when leaving proxy mode, and the target of the fade-in and the sleep taper.
     */
    private float userVolume = 0.85f;
    /**
     * While true, the volume is 0, audio focus is not requested, and transport commands are
     * forwarded through emit instead of acting on carList.
     */
    boolean proxy = false;            // silent placeholder standing in for audio the app/web plays itself

    /**
     * Only "web" makes emit deliver transport keys straight to WebActivity.current; any other
     * owner goes to remoteListener.
     */
    String proxyOwner = "app";
    /**
     * Replaced with a new list rather than cleared in place; io tasks change it only through
     * handler posts.
     */
    private List<MediaItem> carList = new ArrayList<>();   // station list stepped by next/prev

    /** Sound effects engine applied to the player's audio session. */
    final ImpSound sound = new ImpSound();
    /**
     * Sound settings JSON last applied and persisted under "sound"; "{}" when there are none.
     */
    String soundJson = "{}";

    /**
     * Compared with each new reading in checkOutput, so listeners hear only about changes.
     */
    String outputKind = "speakers";   // car|tv|headphones|speakers
    String outputName = "";

    // ---- Bridge: native media actions -> the running WebView ----
    public interface RemoteListener { void onRemote(String key); }
    /**
     * Receives keys such as "play", "pause", "next", "prev", "sleep", "external:<json>" and
     * "fav:<0|1>:<uri>".
     */
    static RemoteListener remoteListener;
    /**
     * In web-owned proxy mode, play, pause, next and prev go only to WebActivity.current. Every
     * other key, for example "sleep", or any other mode goes to remoteListener. With no listener
     * the key is dropped.
     */
    static void emit(String key) {
        PlaybackService s = instance;
        if (s != null && s.proxy && "web".equals(s.proxyOwner) && WebActivity.current != null
                && (key.equals("play") || key.equals("pause") || key.equals("next") || key.equals("prev"))) {
            WebActivity.current.onRemote(key);
            return;
        }
        RemoteListener l = remoteListener;
        if (l != null) l.onRemote(key);
    }
    /**
     * Set in onCreate and cleared in onDestroy, so static callers such as emit reach the live
     * service.
     */
    static PlaybackService instance;

    /**
     * Order matters: library comes first because its prefs hold the sound settings, the player is
     * built before listeners attach, and the session wraps the forwarding player so every
     * controller command passes through its overrides.
     */
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        library = new CarLibrary(this);
        // A stored "sound" value wins. Without one, the older "eq" preset is converted by
        // legacySound, and the "flat" default becomes "{}".
        soundJson = library.prefs().getString("sound",
                legacySound(library.prefs().getString("eq", "flat")));   // migrate old preset

        // One HTTP stack (redirects, timeouts) for all streams.
        DefaultHttpDataSource.Factory http =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent("Cytalix/1.1 (Android) ExoPlayer")
                        .setAllowCrossProtocolRedirects(true)
                        .setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
        // DefaultDataSource sends http(s) to the factory above and also opens the asset: and
        // raw-resource URIs used by the fallback bed and the silence item.
        DefaultDataSource.Factory dsf =
                new DefaultDataSource.Factory(this, http);
        // Audio focus is handled here; proxyStart switches this off and appPlayed and proxyStop
        // switch it back on.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dsf))
                .setAudioAttributes(attrs(), /*handleAudioFocus*/ true)
                .setHandleAudioBecomingNoisy(true)          // pause when headphones unplug
                .setWakeMode(C.WAKE_MODE_NETWORK)           // radio over WiFi w/ screen off
                .build();

        // Re-apply the sound effects whenever the audio session changes.
        player.addAnalyticsListener(new AnalyticsListener() {
            // Effects are bound to a session id, so a new id needs them attached again.
            @Override
            public void onAudioSessionIdChanged(EventTime t, int sessionId) {
                applySound(sessionId);
            }
        });
        // Initial attach for the id the player starts with.
        applySound(player.getAudioSessionId());
        watchOutputs();

        player.addListener(new Player.Listener() {
            // Proxy items are never remembered, so playback resumption cannot restore a silence
            // placeholder.
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                if (!proxy) library.rememberLast(item);
            }
            @Override public void onPlayerError(PlaybackException error) {
                // Within the 60 s alarm window a stream error switches to the bundled bed. The
                // flag is cleared first so an error on the bed itself does not retry.
                if (alarmActive) { alarmActive = false; playFallbackBed(); }
            }
        });

        // ---- Android Auto: custom buttons + always-enabled controls ----
        // Next/previous are always advertised; they step the station list or are
        // forwarded to the app. The two custom buttons add Favourite + Next station.
        Player forwarding = new ForwardingPlayer(player) {
            // Next and previous are advertised even with a single queued item, so controllers keep
            // showing those buttons.
            @Override public Commands getAvailableCommands() {
                return super.getAvailableCommands().buildUpon()
                        .add(Player.COMMAND_SEEK_TO_NEXT).add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                        .add(Player.COMMAND_SEEK_TO_PREVIOUS).add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                        .build();
            }
            // Answers for the same four commands added in getAvailableCommands, keeping both views
            // consistent.
            @Override public boolean isCommandAvailable(int command) {
                if (command == Player.COMMAND_SEEK_TO_NEXT || command == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
                        || command == Player.COMMAND_SEEK_TO_PREVIOUS || command == Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    return true;
                return super.isCommandAvailable(command);
            }
            // In proxy mode the silent item still plays or pauses too, so the session state
            // matches what the app reports.
            @Override public void play() { if (proxy) emit("play"); super.play(); }
            @Override public void pause() { if (proxy) emit("pause"); super.pause(); }
            @Override public void setPlayWhenReady(boolean playWhenReady) {
                if (proxy) emit(playWhenReady ? "play" : "pause");
                super.setPlayWhenReady(playWhenReady);
            }
            // Skip requests never navigate the Media3 playlist; they go to the service's next and
            // prev.
            @Override public void seekToNext() { PlaybackService.this.next(); }
            @Override public void seekToNextMediaItem() { PlaybackService.this.next(); }
            @Override public void seekToPrevious() { prev(); }
            @Override public void seekToPreviousMediaItem() { prev(); }
            // Always true, so the skip buttons stay enabled whatever the queue holds.
            @Override public boolean hasNextMediaItem() { return true; }
            @Override public boolean hasPreviousMediaItem() { return true; }
        };
        // These flags bring an existing MainActivity to the front instead of stacking a new one.
        Intent launch = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent open = PendingIntent.getActivity(
                this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        session = new MediaLibrarySession.Builder(this, forwarding, new LibraryCallback())
                .setSessionActivity(open)
                .build();
        // The commands behind these buttons are granted to each controller in onConnect.
        session.setCustomLayout(ImmutableList.of(
                new CommandButton.Builder()
                        .setDisplayName("Favourite")
                        .setIconResId(R.drawable.ic_car_fav)
                        .setSessionCommand(CMD_FAV)
                        .build(),
                new CommandButton.Builder()
                        .setDisplayName("Next station")
                        .setIconResId(R.drawable.ic_car_next)
                        .setSessionCommand(CMD_NEXT_STATION)
                        .build()));
    }

    /**
     * Media/music attributes shared by the builder and by each audio-focus toggle.
     */
    static AudioAttributes attrs() {
        return new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build();
    }

    CarLibrary library() { return library; }

    // ---- Car queue stepping (real station list, not Media3 skip) ----
    private void next() { if (!proxy && !carList.isEmpty()) stepCar(1); else emit("next"); }
    private void prev() { if (!proxy && !carList.isEmpty()) stepCar(-1); else emit("prev"); }

    /**
     * Finds the current item in carList by mediaId, keeping the last match, and wraps around. With
     * size 5: index 4 plus 1 gives 0; index 0 minus 1 gives (-1 % 5 + 5) % 5 = 4; not found (-1)
     * gives 0 going forward and 3 going back. Callers ensure the list is not empty, so size is
     * never 0.
     */
    private void stepCar(int delta) {
        MediaItem cur = player.getCurrentMediaItem();
        int idx = -1;
        for (int i = 0; i < carList.size(); i++)
            if (cur != null && carList.get(i).mediaId.equals(cur.mediaId)) idx = i;
        int ni = ((idx + delta) % carList.size() + carList.size()) % carList.size();
        // Replaces the whole queue with the single chosen station.
        player.setMediaItem(carList.get(ni));
        player.prepare();
        player.play();
        // Tells the app which station now plays.
        emitExternal(carList.get(ni));
    }

    /**
     * These ids are matched against customAction in onCustomCommand.
     */
    static final String CMD_FAV_ID = "cytalix.FAV";
    static final SessionCommand CMD_FAV = new SessionCommand(CMD_FAV_ID, Bundle.EMPTY);
    static final String CMD_NEXT_ID = "cytalix.NEXT_STATION";
    static final SessionCommand CMD_NEXT_STATION = new SessionCommand(CMD_NEXT_ID, Bundle.EMPTY);

    /**
     * Clearing carList makes car next and prev go to the app through emit until a car request
     * picks a new list.
     */
    void appPlayed() {               // app started its own playback -> reset the car list, leave proxy mode
        carList = new ArrayList<>();
        proxy = false;
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.setAudioAttributes(attrs(), true);
        player.setVolume(userVolume);              // the silent proxy left it at 0
    }

    /**
     * Enters proxy mode without taking audio focus and shows the given metadata on a looped, muted
     * silence item.
     */
    void proxyStart(String owner, String title, String artist, String image) {
        proxy = true;
        proxyOwner = owner;
        carList = new ArrayList<>();
        player.setAudioAttributes(attrs(), false);   // don't take audio focus from the app's own audio
        MediaMetadata.Builder meta = new MediaMetadata.Builder().setTitle(title).setArtist(artist).setAlbumTitle("Cytalix");
        if (image != null && !image.isEmpty()) meta.setArtworkUri(Uri.parse(image));
        // The "proxy:" prefix lets a later proxyStart recognise a running proxy item.
        MediaItem silence = new MediaItem.Builder()
                .setUri(RawResourceDataSource.buildRawResourceUri(R.raw.silence))
                .setMediaId("proxy:" + title)
                .setMediaMetadata(meta.build()).build();
        // Looping the short silence keeps the session playing for as long as the app's audio runs.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setVolume(0f);
        MediaItem cur = player.getCurrentMediaItem();
        // When a single proxy item is already queued, only its metadata is swapped in place,
        // without preparing again; otherwise the silence is set and prepared.
        if (cur != null && cur.mediaId.startsWith("proxy:") && player.getMediaItemCount() == 1) {
            player.replaceMediaItem(0, silence);
        } else {
            player.setMediaItem(silence);
            player.prepare();
        }
        player.play();
    }

    /** Reflect the app's real play state on the silence proxy (web/app paused or resumed). */
    void proxyState(boolean playing) {
        // Outside proxy mode an app pause must not touch a real stream.
        if (!proxy) return;
        // Calls the raw player, not the forwarding one, so no emit echoes the state back to the
        // app.
        player.setPlayWhenReady(playing);
    }

    /**
     * Undoes proxyStart. When not proxying, the call is ignored so it cannot stop a real station.
     */
    void proxyStop() {
        if (!proxy) return;
        proxy = false;
        // Stopping and then clearing drops the silence item, so nothing remains to resume.
        player.stop();
        player.clearMediaItems();
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.setVolume(userVolume);
        player.setAudioAttributes(attrs(), true);
    }

    /** The in-app volume slider sets the player's volume (not applied while proxying). */
    void setUserVolume(float v) {
        // Stored even while proxying, so proxyStop and appPlayed later restore this level.
        userVolume = v;
        if (player != null && !proxy) player.setVolume(v);
    }

    /** Sleep timer: after `minutes`, taper the volume over 10s then pause. */
    void sleep(int minutes) {
        // Any earlier timer is cancelled first; zero or negative minutes only cancel.
        if (sleepTask != null) handler.removeCallbacks(sleepTask);
        if (minutes <= 0) { sleepTask = null; return; }
        sleepTask = new Runnable() {
            int step = 0;
            @Override public void run() {
                if (player == null) return;    // service shut down -> stop
                // 20 ticks of 500 ms make the 10 s taper. With userVolume 0.85, step 10 gives
                // 0.425 and step 20 gives 0.
                if (++step <= 20) {
                    // In proxy mode the volume is already 0 and stays untouched.
                    if (!proxy) player.setVolume(userVolume * (1f - step / 20f));
                    handler.postDelayed(this, 500);
                } else {
                    emit("pause");             // let the app/web pause too
                    player.pause();
                    // The volume is restored after pausing so the next play is not silent.
                    player.setVolume(proxy ? 0f : userVolume);
                    emit("sleep");
                }
            }
        };
        // Starts the taper 10 s early so the pause lands at the requested time; 30 minutes gives
        // 1,790,000 ms. The long literal keeps the product from overflowing int.
        handler.postDelayed(sleepTask, Math.max(0, minutes * 60_000L - 10_000L));
    }

    // ---- Sound engine ----
    /** Map legacy single-button presets to the new sound settings (compatible). */
    static String legacySound(String p) {
        // Null is treated as "flat", which like any unknown key falls to "{}".
        if (p == null) p = "flat";
        switch (p) {
            case "treble": return "{\"enabled\":true,\"preset\":\"Crystal\",\"eq\":[0,0,0,0,0,1,3,5,6,6],\"crystal\":0.7}";
            case "bass": return "{\"enabled\":true,\"preset\":\"Bass Boost\",\"eq\":[6,5,4,2,0,0,0,0,0,0],\"bass\":6}";
            case "night": return "{\"enabled\":true,\"preset\":\"Night Mode\",\"clarity\":0.5,\"night\":0.9}";
            case "vocal": return "{\"enabled\":true,\"preset\":\"Vocal Clarity\",\"eq\":[-2,-2,-1,1,3,4,4,3,1,0],\"clarity\":0.8}";
            case "car": return "{\"enabled\":true,\"preset\":\"Car\",\"eq\":[5,4,1,0,-1,-1,0,2,4,5],\"bass\":3,\"clarity\":0.6,\"night\":0.4}";
            case "amapiano": return "{\"enabled\":true,\"preset\":\"Party\",\"eq\":[5,6,3,0,-1,0,1,2,2,1],\"bass\":5,\"surround\":0.3}";
            default: return "{}";
        }
    }

    /**
     * Converts a preset key and stores the result as the full sound settings.
     */
    void setEq(String preset) { setSound(legacySound(preset)); }   // legacy one-button path

    /**
     * Null becomes "{}". The value is saved with apply, an asynchronous write, and applied to the
     * current session at once.
     */
    void setSound(String json) {
        soundJson = json != null ? json : "{}";
        library.prefs().edit().putString("sound", soundJson).apply();
        applySound(player.getAudioSessionId());
    }

    /** Active state plus the last error, if any. */
    String soundState() { return sound.active + (sound.lastError.isEmpty() ? "" : " | " + sound.lastError.trim()); }

    /**
     * Malformed JSON or an effect failure is caught, and the effects are released so audio plays
     * unprocessed.
     */
    private void applySound(int sessionId) {
        try {
            sound.apply(sessionId, new JSONObject(soundJson));
        } catch (Throwable e) {
            // On any failure drop the effects so playback continues unprocessed.
            sound.release();
        }
    }

    // ---- Audio-output detection ----
    interface OutputListener { void onOutput(String kind, String friendlyName); }
    static OutputListener outputListener;
    /**
     * Kept so onDestroy can unregister it.
     */
    private AudioDeviceCallback deviceCallback;

    /**
     * Device changes are delivered on the main handler, where checkOutput reads the output list.
     */
    private void watchOutputs() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        deviceCallback = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a) { checkOutput(am); }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] r) { checkOutput(am); }
        };
        am.registerAudioDeviceCallback(deviceCallback, handler);
    }

    /**
     * Name matching runs first, so a Bluetooth car kit reports "car" rather than "headphones". The
     * \b anchors keep these words from matching inside longer words. For example, "My Car Audio"
     * gives car; an A2DP device named "Buds" gives headphones.
     */
    static String kindOf(int type, String name) {
        String n = (name == null ? "" : name).toLowerCase(Locale.ROOT);
        // Car head units are recognised by their name.
        if (n.matches(".*\\b(car|vehicle|toyota|vw|volkswagen|ford|bmw|mercedes|audi|hyundai"
                + "|kia|mazda|nissan|honda|suzuki|renault|opel|uconnect|sync)\\b.*"))
            return "car";
        switch (type) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "headphones";
            case AudioDeviceInfo.TYPE_HDMI:
                return "tv";
            default: return "speakers";
        }
    }

    /** Detect the current output and notify the listener when it changes. */
    private void checkOutput(AudioManager am) {
        // The first output that isn't a plain speaker wins; otherwise the phone speaker.
        String kind = "speakers", name = "Phone speaker";
        // When several non-speaker outputs exist, the order returned by getDevices decides which
        // one wins.
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            String n = String.valueOf(d.getProductName());
            String k = kindOf(d.getType(), n);
            if (!k.equals("speakers")) { kind = k; name = n; break; }
        }
        // The starting values ("speakers", "") differ from the default reading ("speakers", "Phone
        // speaker"), so the first check always notifies.
        if (!kind.equals(outputKind) || !name.equals(outputName)) {
            outputKind = kind; outputName = name;
            OutputListener l = outputListener;
            if (l != null) l.onOutput(kind, name);
            applySound(player.getAudioSessionId());   // profile changed (auto EQ follows)
        }
    }

    // ---- Alarm: play a station (or the fallback bed) as a foreground service ----
    boolean alarmActive = false; static final String ACTION_ALARM = "com.cytalix.radio.ALARM";

    /**
     * Alarm intents start the foreground notification, then reset to normal playback, then play
     * the URL or the bed. Any other action goes to Media3.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_ALARM.equals(intent.getAction())) {
            startAlarmForeground(intent.getStringExtra("title"));
            String url = intent.getStringExtra("url");
            String title = intent.getStringExtra("title");
            // appPlayed leaves proxy mode and restores focus before fadeIn lowers the volume.
            alarmActive = true; appPlayed();
            if (url != null && !url.isEmpty()) {
                MediaItem item = library.playable(url, title != null ? title : "Cytalix alarm",
                    "Wake-up radio", intent.getStringExtra("art"), true, null);
                // fadeIn runs before play, so the stream starts quiet.
                player.setMediaItem(item); player.prepare(); fadeIn(); player.play();
                emitExternal(item);
            } else playFallbackBed();
            handler.postDelayed(() -> alarmActive = false, 60_000);
            // The service is not recreated with this alarm intent if the system kills it.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * userVolume is read on every tick, so moving the slider during the fade changes its target.
     */
    private void fadeIn() {                      // ramp up to the user volume over 30s
        player.setVolume(0.05f);
        handler.post(new Runnable() { int s = 0; public void run() {
            // s runs 1..30, one per second. With userVolume 0.85, s = 15 gives 0.425. The first
            // tick is posted immediately, so it sets userVolume / 30 right away. player is null
            // after onDestroy, so a tick already posted ends here.
            if (player == null) return;
            // min caps the level at userVolume.
            s++; player.setVolume(Math.min(userVolume, userVolume * s / 30f));
            if (s < 30) handler.postDelayed(this, 1000);
        }});
    }
    private void playFallbackBed() {             // no URL or stream failure -> bundled bed, looped
        MediaItem bed = new MediaItem.Builder().setUri(Uri.parse("asset:///public/jingles/bed-30s.mp3"))
                .setMediaMetadata(new MediaMetadata.Builder().setTitle("Good morning").setArtist("Cytalix alarm").build()).build();
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setMediaItem(bed); player.prepare(); player.play();
    }
    private void startAlarmForeground(String station) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created once, and only on API 26 and later, where channels exist.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("alarm") == null)
            nm.createNotificationChannel(new NotificationChannel("alarm", "Radio alarm", NotificationManager.IMPORTANCE_HIGH));
        PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, "alarm")
                .setSmallIcon(R.drawable.ic_notif).setContentTitle("Wake up with Cytalix")
                .setContentText(station != null ? station : "Starting your station")
                .setContentIntent(open).setCategory(NotificationCompat.CATEGORY_ALARM).setOngoing(true).build();
        // The foreground type is media playback on API 29 and later. Exceptions are swallowed, so
        // alarm playback goes ahead even without foreground status.
        try { ServiceCompat.startForeground(this, 4711, n,
                  Build.VERSION.SDK_INT >= 29
                      ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0); }
        catch (Exception ignored) {}
    }

    /**
     * Linear scan by mediaId.
     */
    private static boolean containsId(List<MediaItem> list, String id) {
        for (MediaItem i : list) if (i.mediaId.equals(id)) return true;
        return false;
    }

    /** The library list this item belongs to, so Next/Previous step through it;
     *  otherwise a list with just the item. */
    private List<MediaItem> siblingsOf(MediaItem item) {
        // Lists are checked in this array's order, so an item in more than one list gets the
        // earliest list that holds it.
        for (String pid : new String[]{CarLibrary.FAV, CarLibrary.ZA, CarLibrary.RECENT, CarLibrary.WORLD}) {
            List<MediaItem> l = library.children(pid);
            if (containsId(l, item.mediaId)) return l;
        }
        // With a one-item list, stepping replays the same item: (0 + 1) % 1 = 0.
        List<MediaItem> just = new ArrayList<>();
        just.add(item);
        return just;
    }

    /**
     * Sends the item to remoteListener as "external:<json>". url is the item's URI, or its mediaId
     * when it has none. live is true when station metadata is set. JSON errors are ignored.
     */
    void emitExternal(MediaItem item) {
        try {
            JSONObject o = new JSONObject();
            o.put("url", item.localConfiguration != null ? item.localConfiguration.uri.toString() : item.mediaId);
            o.put("title", String.valueOf(item.mediaMetadata.title));
            o.put("sub", item.mediaMetadata.artist == null ? "" : String.valueOf(item.mediaMetadata.artist));
            o.put("art", item.mediaMetadata.artworkUri != null ? item.mediaMetadata.artworkUri.toString() : "");
            o.put("live", item.mediaMetadata.station != null);
            RemoteListener l = remoteListener;
            if (l != null) l.onRemote("external:" + o);
        } catch (Exception ignored) {}
    }

    // ---- Media3 library: what Android Auto (and the phone MediaBrowser) sees ----
    private class LibraryCallback implements MediaLibrarySession.Callback {
        /**
         * Search results kept by query. The map is concurrent because io threads write it while
         * session callbacks read it.
         */
        private final Map<String, List<MediaItem>> searches = new ConcurrentHashMap<>();

        /**
         * Without adding the two custom commands here, the Favourite and Next station buttons
         * would be refused.
         */
        @Override public MediaSession.ConnectionResult onConnect(
                MediaSession s, MediaSession.ControllerInfo controller) {
            // Expose the custom Favourite / Next station commands.
            SessionCommands cmds = MediaSession.ConnectionResult
                    .DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
                    .add(CMD_FAV).add(CMD_NEXT_STATION).build();
            return new MediaSession.ConnectionResult.AcceptedResultBuilder(s)
                    .setAvailableSessionCommands(cmds).build();
        }

        /**
         * Returns a browsable root folder; the extras ask browsers to show folders as lists and
         * stations as a grid, and to offer search.
         */
        @Override public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                MediaLibrarySession session, MediaSession.ControllerInfo browser,
                @Nullable LibraryParams params) {
            Bundle extras = new Bundle();
            // Browsable folders as a list, playable stations as a grid; search enabled.
            extras.putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE,
                    MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM);
            extras.putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_PLAYABLE,
                    MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM);
            extras.putBoolean(androidx.media.utils.MediaConstants.BROWSER_SERVICE_EXTRAS_KEY_SEARCH_SUPPORTED, true);
            return Futures.immediateFuture(LibraryResult.ofItem(new MediaItem.Builder().setMediaId(CarLibrary.ROOT)
                    .setMediaMetadata(new MediaMetadata.Builder().setTitle("Cytalix")
                            .setIsBrowsable(true).setIsPlayable(false)
                            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED).build())
                    .build(), new LibraryParams.Builder().setExtras(extras).build()));
        }

        @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                MediaLibrarySession session, MediaSession.ControllerInfo browser, String parentId,
                int page, int pageSize, @Nullable LibraryParams params) {
            return io.submit(() -> {                       // load off the main thread
                List<MediaItem> all = library.children(parentId);
                // page and pageSize are clamped to at least 0 and 1. Example: 25 items with
                // pageSize 10 give 20..25 for page 2 and an empty list from 25..25 for page 3.
                int from = Math.min(all.size(), Math.max(0, page) * Math.max(1, pageSize));
                int to = Math.min(all.size(), from + Math.max(1, pageSize));
                return LibraryResult.ofItemList(ImmutableList.copyOf(all.subList(from, to)), params);
            });
        }

        @Override public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                MediaLibrarySession session, MediaSession.ControllerInfo browser, String mediaId) {
            // An unknown id gives RESULT_ERROR_BAD_VALUE instead of a null item.
            MediaItem item = library.resolve(mediaId);
            return Futures.immediateFuture(item != null ? LibraryResult.ofItem(item, null)
                    : LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
        }

        @Override public ListenableFuture<LibraryResult<Void>> onSearch(
                MediaLibrarySession session, MediaSession.ControllerInfo browser, String query,
                @Nullable LibraryParams params) {
            // Replies at once while the search runs on io; the result count is sent later, and the
            // browser then calls onGetSearchResult.
            io.execute(() -> {
                List<MediaItem> r = library.search(query);
                searches.put(query, r);
                session.notifySearchResultChanged(browser, query, r.size(), params);
            });
            return Futures.immediateFuture(LibraryResult.ofVoid());
        }

        @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
                MediaLibrarySession session, MediaSession.ControllerInfo browser, String query,
                int page, int pageSize, @Nullable LibraryParams params) {
            List<MediaItem> r = searches.get(query);
            // On a cache miss the search runs again on the calling thread.
            if (r == null) r = library.search(query);
            // Paged the same way as onGetChildren.
            int from = Math.min(r.size(), Math.max(0, page) * Math.max(1, pageSize));
            int to = Math.min(r.size(), from + Math.max(1, pageSize));
            return Futures.immediateFuture(LibraryResult.ofItemList(
                    ImmutableList.copyOf(r.subList(from, to)), params));
        }

        @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession session, MediaSession.ControllerInfo controller,
                List<MediaItem> items) {
            // True for any controller from another package, not only a car.
            final boolean fromCar = !getPackageName().equals(controller.getPackageName());
            return io.submit(() -> {
                List<MediaItem> resolved = new ArrayList<>();
                for (MediaItem requested : items) {
                    // Voice search arrives as a search request.
                    String voice = requested.requestMetadata.searchQuery;
                    // A voice query plays only the first hit, and all the hits become carList for
                    // next and prev.
                    if (voice != null) {
                        List<MediaItem> hits = library.search(voice);
                        if (!hits.isEmpty()) {
                            resolved.add(hits.get(0));
                            handler.post(() -> carList = new ArrayList<>(hits));
                        }
                        continue;
                    }
                    // Items that already carry a URI pass through unchanged.
                    if (requested.localConfiguration != null) { resolved.add(requested); continue; }
                    MediaItem full = library.resolve(requested.mediaId);
                    // Bare ids are resolved through the library; unknown ids are dropped.
                    if (full != null) resolved.add(full);
                }
                // Request from another controller (e.g. the car): leave proxy mode,
                // restore normal playback and pick a station list for next/prev.
                if (fromCar && !resolved.isEmpty()) {
                    final MediaItem carItem = resolved.get(0);
                    // The handler runs this post after the voice carList post above, so containsId
                    // then finds the item and keeps the hit list.
                    handler.post(() -> {
                        proxy = false;                                          // leave proxy mode
                        player.setRepeatMode(Player.REPEAT_MODE_OFF);          // out of any loop
                        player.setAudioAttributes(attrs(), true);              // take audio focus again
                        player.setVolume(userVolume);                          // restore volume after the silent proxy
                        // item not in the current list -> use the list it belongs to
                        if (carList.isEmpty() || !containsId(carList, carItem.mediaId))
                            carList = siblingsOf(carItem);
                        emitExternal(carItem);
                    });
                }
                // This list goes to the player; it may be empty.
                return resolved;
            });
        }

        @Override public ListenableFuture<SessionResult> onCustomCommand(
                MediaSession session, MediaSession.ControllerInfo controller,
                SessionCommand command, Bundle args) {
            // Favourite is ignored while proxying or when nothing is queued. The result reports
            // success in every case.
            if (CMD_FAV_ID.equals(command.customAction)) {
                MediaItem cur = player.getCurrentMediaItem();
                if (cur != null && !proxy) {
                    // toggleFavourite returns the new state, and the app gets "fav:1:<uri>" or
                    // "fav:0:<uri>".
                    boolean now = library.toggleFavourite(cur);
                    RemoteListener l = remoteListener;
                    if (l != null && cur.localConfiguration != null)
                        l.onRemote("fav:" + (now ? "1:" : "0:") + cur.localConfiguration.uri);
                }
            } else if (CMD_NEXT_ID.equals(command.customAction)) {
                // Same path as the skip-next button.
                PlaybackService.this.next();
            }
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        }

        @Override public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(
                MediaSession session, MediaSession.ControllerInfo controller) {
            // Resumes the remembered item unless the "resume" preference, true by default, is off.
            // An empty list means nothing to resume, and TIME_UNSET starts from the default
            // position.
            MediaItem item = library.prefs().getBoolean("resume", true) ? library.last() : null;
            List<MediaItem> list = new ArrayList<>();
            if (item != null) list.add(item);
            return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(list, 0, C.TIME_UNSET));
        }
    }

    /**
     * Every controller gets the same session; it is null after onDestroy.
     */
    @Nullable @Override public MediaLibrarySession onGetSession(
            MediaSession.ControllerInfo controllerInfo) { return session; }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Swiping the task away: keep playing if something is playing, otherwise
        // (or when only the proxy runs) stop the service unless a recording is running.
        MediaLibrarySession s = session;
        Player p = s != null ? s.getPlayer() : null;
        // Stops unless something real is playing or a recording runs; a running proxy counts as
        // idle.
        if ((p == null || !p.getPlayWhenReady() || p.getMediaItemCount() == 0 || proxy)
                && (recorder == null || !recorder.isRunning())) stopSelf();
    }

    // ---- Live radio recording ----
    Recorder recorder;

    /**
     * Cancels timers and releases resources before dropping references. Setting player to null
     * makes pending fade ticks return, and clearing instance stops emit from reaching WebActivity.
     */
    @Override public void onDestroy() {
        if (sleepTask != null) handler.removeCallbacks(sleepTask);
        if (recorder != null) recorder.stop();
        sound.release();                   // release the audio effects
        try { if (deviceCallback != null) ((AudioManager) getSystemService(AUDIO_SERVICE))
                .unregisterAudioDeviceCallback(deviceCallback); } catch (Throwable ignored) {}
        if (session != null) {
            // getPlayer returns the forwarding player, whose release passes through to the
            // ExoPlayer.
            session.getPlayer().release();
            session.release();
            session = null;
        }
        // shutdown lets running tasks finish but accepts no new ones.
        io.shutdown();                         // stop the background executor
        player = null;
        instance = null;
        super.onDestroy();
    }
}
