package com.cytalix.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start under Robolectric, Android's stand-in (README: "Start"). Android's part only:
 * it makes PlaybackService bindable, provides a WebView package and takes MainActivity through
 * its lifecycle; the page's part is a plugin call posted to Capacitor's bridge as the web page
 * does. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Every script that native code runs in a WebView, in order (Robolectric keeps only the last). */
    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static ServiceController<PlaybackService> running;

    /** As Android does for a bind: creates the real service and hands out its binder. */
    public static PlaybackService service() {
        Application app = RuntimeEnvironment.getApplication();
        // One service at a time, as on a device: media sessions must have distinct ids.
        if (running != null && running.get().onGetSession(null) != null) running.get().onGetSession(null).release();
        running = Robolectric.buildService(PlaybackService.class).create();
        PlaybackService s = running.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                s.onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
        return s;
    }

    /** The launcher opening the app, with the system's WebView installed. */
    public static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle(200);
        return c;
    }

    /** Lets the clock move, so that ExoPlayer and posted work go on. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(1); } catch (InterruptedException ignored) { }
        }
    }

    private static int ids = 100;

    /** The page calling a plugin method through the bridge; returns its callback id. */
    public static String send(MainActivity a, String plugin, String method, String options) {
        String id = String.valueOf(++ids);
        ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                        + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Every answer the page got for a callback id so far: a call's result, or a listener's events. */
    public static List<JSObject> answers(String id) {
        List<JSObject> out = new ArrayList<>();
        for (String s : scripts) {
            int at = s.indexOf("window.Capacitor.fromNative(");
            if (at < 0) continue;
            try {
                JSObject o = new JSObject(s.substring(at + 28, s.lastIndexOf(')')));
                if (id.equals(o.getString("callbackId"))) out.add(o);
            } catch (Exception ignored) { }
        }
        return out;
    }

    /** A plugin call as the page makes it, waiting up to maxMs of the clock for its answer. */
    public static JSObject call(MainActivity a, String plugin, String method, String options, long maxMs) {
        String id = send(a, plugin, method, options);
        // First without moving the clock, so that a playing stream stays where it is.
        for (int i = 0; i < 500 && answers(id).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(2); } catch (InterruptedException ignored) { }
        }
        for (long t = 0; t <= maxMs; t += 20) {
            List<JSObject> r = answers(id);
            if (!r.isEmpty()) return r.get(0);
            idle(20);
        }
        throw new AssertionError(plugin + "." + method + " got no answer");
    }

    public static JSObject call(MainActivity a, String method, String options) {
        return call(a, "ImpPlayer", method, options, 10_000);
    }

    /** A request made by a page in this WebView, answered by its client: the body, or null when it goes to the network. */
    public static String request(WebView wv, String url) throws Exception {
        Map<String, String> headers = new HashMap<>();
        WebResourceRequest r = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
        WebResourceResponse res = shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, r);
        if (res == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = res.getData()) { in.transferTo(out); }
        return out.toString("UTF-8");
    }

    public static List<String> titles(List<MediaItem> items) {
        List<String> out = new ArrayList<>();
        for (MediaItem m : items) out.add(String.valueOf(m.mediaMetadata.title));
        return out;
    }

    /** What a media host lists in a folder of the car library. */
    public static List<String> children(MediaBrowser b, String folder) throws Exception {
        ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> items = b.getChildren(folder, 0, 100, null);
        while (!items.isDone()) idle(20);
        return titles(items.get().value);
    }

    private static void say(String s) { System.out.println("[start] " + s); }

    @Test public void start() throws Exception {
        service();
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        say("MainActivity is " + (a.isFinishing() ? "finishing" : "resumed"));
        WebView wv = a.getBridge().getWebView();
        say("web page: " + shadowOf(wv).getLastLoadedUrl());
        String html = request(wv, a.getBridge().getLocalUrl() + "/");
        say("index.html served: " + (html == null ? "none" : html.substring(html.indexOf("<title>"), html.indexOf("</title>") + 8)));
        say("plugins registered: ImpPlayer=" + (a.getBridge().getPlugin("ImpPlayer") != null)
                + ", ImpUpdate=" + (a.getBridge().getPlugin("ImpUpdate") != null));
        say("ImpPlayer.getStatus -> " + call(a, "getStatus", "{}"));
        say("media session connected: " + (PlaybackService.instance != null) + ", ImpUpdate.status -> "
                + call(a, "ImpUpdate", "status", "{}", 5000).getJSObject("data"));
        // A media host (the car) browsing the library; moods come from Radio-Browser (README: Stand-ins).
        ListenableFuture<MediaBrowser> car = new MediaBrowser.Builder(a,
                new SessionToken(a, new ComponentName(a, PlaybackService.class))).buildAsync();
        while (!car.isDone()) idle(20);
        for (String folder : new String[]{"root", "za", "mood:chill"}) say("car library " + folder + ": " + children(car.get(), folder));
        c.pause().stop().destroy();
        say("MainActivity destroyed");
    }
}
