/*
 * Covers the in-app web radio screen and the ad-block rule engine. The first test opens a page
 * through openWeb and builds WebActivity from the intent that MainActivity started. It then checks
 * request interception, the scripts injected on page load, and the page's media report reaching
 * PlaybackService's player through the "web" proxy. It also checks that a second controller's
 * pause comes back to the page as a script, and that destroying the screen cleans up. The second
 * test resets the AdBlock singleton by reflection, so that it reloads from a list file written
 * into filesDir.
 */
package com.cytalix.radio;

import static com.cytalix.radio.StartApp.*;
import static com.cytalix.radio.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebRadioTest {
    @Test public void webRadioBlocksAdsAndJoinsTheMediaSession() throws Exception {
        PlaybackService svc = service();
        MainActivity a = launch().get();
        data(call(a, "openWeb", "{\"url\":\"https://radio.example/live\",\"title\":\"Web FM\",\"artwork\":\"https://radio.example/a.png\"}"));
        ActivityController<WebActivity> screen =
                Robolectric.buildActivity(WebActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        WebActivity w = screen.get();
        WebView wv = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Web FM", w.getTitle().toString());
        assertSame(w, WebActivity.current);
        // An empty body means the client answered the ad request itself; the null below means the
        // player script goes to the network.
        assertEquals("", request(wv, "https://stats.doubleclick.net/ad.js"));
        assertNull(request(wv, "https://radio.example/player.js"));

        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Started and then finished, in the order of a real load; only after this must the bridge
        // script and the ad-block CSS appear among the recorded scripts.
        client.onPageStarted(wv, "https://radio.example/live", null);
        client.onPageFinished(wv, "https://radio.example/live");
        assertTrue(scripts.contains(BgJs.BRIDGE));
        assertTrue(scripts.stream().anyMatch(s -> s.contains("imp-adblock-css") && s.contains("adsbygoogle")));

        ((WebActivity.ImpBridge) shadowOf(wv).getJavascriptInterface("ImpBridge")).media(true, "Song A", "Band", "");
        Player player = svc.onGetSession(null).getPlayer();
        // waitFor advances the main looper until the service has switched to the proxy and its
        // player reports playing.
        waitFor("the web proxy", () -> svc.proxy && player.isPlaying());
        assertEquals("web", svc.proxyOwner);
        assertEquals("Song A", String.valueOf(player.getMediaMetadata().title));
        assertEquals("https://radio.example/a.png", String.valueOf(player.getMediaMetadata().artworkUri));

        ListenableFuture<MediaController> car = new MediaController.Builder(a,
                new SessionToken(a, new ComponentName(a, PlaybackService.class))).buildAsync();
        waitFor("a second controller", car::isDone);
        // A pause from this other controller must reach the page as a __impRemote('pause') script.
        car.get().pause();
        waitFor("the page's remote key", () -> scripts.stream().anyMatch(s -> s.contains("__impRemote('pause')")));

        // Destroying the screen must clear WebActivity.current and end the proxy.
        screen.pause().stop().destroy();
        assertNull(WebActivity.current);
        assertFalse(svc.proxy);
    }

    @Test public void adBlockRules() throws Exception {
        Field single = AdBlock.class.getDeclaredField("instance");
        single.setAccessible(true);
        // Clearing the static field makes AdBlock.get build a new instance that reads list0.txt.
        single.set(null, null);
        File lists = new File(RuntimeEnvironment.getApplication().getFilesDir(), "adblock");
        lists.mkdirs();
        Files.writeString(new File(lists, "list0.txt").toPath(),
                "! comment\n||ads.example.com^\n@@||ok.ads.example.com^\nexample.org##.banner\n");
        AdBlock ab = AdBlock.get(RuntimeEnvironment.getApplication());
        String page = "https://news.example/";
        assertTrue(ab.shouldBlock("https://x.ads.example.com/a.js", page));
        assertFalse(ab.shouldBlock("https://ok.ads.example.com/a.js", page));
        // A host that only contains "doubleclick" in its name is not blocked.
        assertFalse(ab.shouldBlock("https://notdoubleclick.net/a.js", page));
        assertTrue(ab.shouldBlock("https://www.youtube.com/pagead/x", page));
        // The same host that is blocked from a news page is allowed when the page is a Google
        // sign-in page.
        assertFalse(ab.shouldBlock("https://stats.doubleclick.net/a.js", "https://accounts.google.com/signin"));
        // 11 is more than the file's lines, so the count also includes rules that are not in the
        // file, such as the one blocking the YouTube pagead path above.
        assertEquals(11, ab.ruleCount());
    }
}
