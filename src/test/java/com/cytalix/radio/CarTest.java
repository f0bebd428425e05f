/*
 * Robolectric tests of what PlaybackService offers media hosts such as a car. They cover the
 * browsable tree built from the page's library JSON and the bundled stations, voice search, car
 * buttons that step stations and toggle favourites, and resuming the last station on play. Hosts
 * connect through Media3's MediaBrowser or MediaController, while the page side is driven through
 * plugin calls and remote events.
 */
package com.cytalix.radio;

import static com.cytalix.radio.StartApp.*;
import static com.cytalix.radio.Support.*;
import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarTest {
    /**
     * Holds one item of each kind the tree handles. The yt favourite is left out of the car's
     * Favourites, and the Rock group nests a subgroup.
     */
    static final String LIBRARY = "{\"favs\":[{\"type\":\"radio\",\"url\":\"http://fav.example/one\",\"title\":\"Fav One\"},"
            + "{\"type\":\"yt\",\"url\":\"http://yt.example/v\",\"title\":\"Video\"}],"
            + "\"recent\":[{\"type\":\"url\",\"url\":\"http://recent.example/r\",\"title\":\"Recent Radio\"}],"
            + "\"groups\":[{\"name\":\"Rock\",\"items\":[{\"url\":\"http://g.example/a\",\"title\":\"Group Station\"}],"
            + "\"subs\":[{\"name\":\"Classic\",\"items\":[{\"url\":\"http://g.example/b\",\"title\":\"Sub Station\"}]}]}],"
            + "\"playlists\":[{\"name\":\"Road trip\",\"items\":[{\"type\":\"song\",\"url\":\"http://pl.example/s\",\"title\":\"PL Song\"}]}],"
            + "\"podcasts\":[{\"title\":\"Talk\",\"episodes\":[{\"url\":\"http://pod.example/1\",\"title\":\"Episode 1\"}]}]}";

    PlaybackService svc;
    MainActivity a;
    Player player;

    @Before public void start() {
        svc = service();
        a = launch().get();
        player = svc.onGetSession(null).getPlayer();
    }

    /** A media host's connection; Android Auto comes from another package. */
    static <T extends MediaController> T connect(Context c, String pkg, boolean browser) throws Exception {
        // Overriding the package name makes the session see the connection as coming from that
        // package, as a car host's connection would.
        Context host = new ContextWrapper(c) { @Override public String getPackageName() { return pkg; } };
        SessionToken token = new SessionToken(c, new ComponentName(c, PlaybackService.class));
        ListenableFuture<? extends MediaController> f = browser ? new MediaBrowser.Builder(host, token).buildAsync()
                : new MediaController.Builder(host, token).buildAsync();
        // Both builders return at once, so waitFor polls until the connection is made.
        waitFor("the media host", f::isDone);
        @SuppressWarnings("unchecked") T t = (T) f.get();
        return t;
    }

    static <V> V value(ListenableFuture<LibraryResult<V>> f) throws Exception {
        waitFor("the library", f::isDone);
        return f.get().value;
    }

    @Test public void browsesTheLibraryTheBundledStationsAndMoods() throws Exception {
        MediaBrowser b = connect(a, a.getPackageName(), true);
        // Before setLibrary, the root has no My groups folder.
        assertFalse(children(b, "root").contains("My groups"));
        data(call(a, "setLibrary", "{\"json\":" + JSONObject.quote(LIBRARY) + "}"));
        assertEquals(Arrays.asList("Favourites", "My groups", "South Africa", "Recent", "Mood board",
                "World favourites", "Playlists", "Podcasts"), children(b, "root"));
        assertEquals(Arrays.asList("Fav One"), children(b, "fav"));
        assertEquals(Arrays.asList("Recent Radio"), children(b, "recent"));
        assertEquals(Arrays.asList("Rock"), children(b, "groups"));
        // Group ids are g:<index>, and a subgroup appends :<index>. Subgroups come before the
        // group's own stations. An index past the end, such as g:7, gives an empty list rather
        // than an error.
        assertEquals(Arrays.asList("Classic", "Group Station"), children(b, "g:0"));
        assertEquals(Arrays.asList("Sub Station"), children(b, "g:0:0"));
        assertEquals(Arrays.asList(), children(b, "g:7"));
        assertEquals(Arrays.asList("Road trip"), children(b, "pls"));
        assertEquals(Arrays.asList("PL Song"), children(b, "pl:0"));
        assertEquals(Arrays.asList("Episode 1"), children(b, "pods"));
        // The bundled South African stations, in the order the car steps through them.
        assertEquals(Arrays.asList("Jacaranda FM", "Kaya 959", "5FM", "Metro FM"), children(b, "za"));
        assertTrue(children(b, "world").contains("BBC World Service"));
        assertEquals(12, children(b, "moods").size());
        assertEquals(Arrays.asList(), children(b, "mood:chill"));   // Radio-Browser is not reachable here
        // Paging goes by page and page size: page 1 of size 2 holds items 2 and 3 of the four, 5FM
        // and Metro FM.
        assertEquals(Arrays.asList("5FM", "Metro FM"), titles(value(b.getChildren("za", 1, 2, null))));
    }

    @Test public void searchesAndPlaysAVoiceSearch() throws Exception {
        MediaBrowser b = connect(a, a.getPackageName(), true);
        b.search("play kaya please", null);
        // Filler words are dropped, so "play kaya please" finds only Kaya 959.
        assertEquals(Arrays.asList("Kaya 959"), titles(value(b.getSearchResult("play kaya please", 0, 10, null))));
        // An item carrying only a search query, as a voice command sends it. The service turns it
        // into the matching station once the controller prepares and plays.
        b.addMediaItems(ImmutableList.of(new MediaItem.Builder().setRequestMetadata(
                new MediaItem.RequestMetadata.Builder().setSearchQuery("metro fm").build()).build()));
        b.prepare();
        b.play();
        waitFor("the voice search", () -> player.getMediaItemCount() == 1);
        assertEquals("Metro FM", String.valueOf(player.getCurrentMediaItem().mediaMetadata.title));
    }

    @Test public void carButtonsStepStationsAndToggleFavourites() throws Exception {
        // send returns the listener's call id, and events later reads remote actions by that id.
        String remote = send(a, "ImpPlayer", "addListener", "{\"eventName\":\"remote\"}");
        MediaController car = connect(a, "com.google.android.projection.gearhead", false);
        // Index 3 of the bundled list is Metro FM, the last one.
        String metro = svc.library().children(CarLibrary.ZA).get(3).mediaId;
        car.setMediaItem(new MediaItem.Builder().setMediaId(metro).build());
        car.prepare();
        waitFor("the car's station", () -> player.getMediaItemCount() == 1);
        // Next from the last station wraps round to the first, Jacaranda FM, and previous wraps
        // back again.
        car.sendCustomCommand(PlaybackService.CMD_NEXT_STATION, Bundle.EMPTY);
        waitFor("the next station", () -> "Jacaranda FM".equals(String.valueOf(player.getMediaMetadata().title)));
        car.seekToPrevious();
        waitFor("the previous station", () -> "Metro FM".equals(String.valueOf(player.getMediaMetadata().title)));
        // Each CMD_FAV toggles the flag, so the page hears fav:1:<id> and then fav:0:<id>, and the
        // library's favourite flag follows.
        car.sendCustomCommand(PlaybackService.CMD_FAV, Bundle.EMPTY);
        waitFor("a favourite", () -> events(remote, "action").contains("fav:1:" + metro));
        assertTrue(svc.library().isFavourite(metro));
        car.sendCustomCommand(PlaybackService.CMD_FAV, Bundle.EMPTY);
        waitFor("no favourite", () -> events(remote, "action").contains("fav:0:" + metro));
        List<String> external = new ArrayList<>();
        // Each station the car starts is reported to the page as "external:" plus its JSON, and
        // substring(9) drops that prefix.
        for (String e : events(remote, "action")) if (e.startsWith("external:")) external.add(new JSONObject(e.substring(9)).getString("title"));
        assertEquals(Arrays.asList("Metro FM", "Jacaranda FM", "Metro FM"), external);
    }

    @Test public void resumesTheLastStationUnlessTurnedOff() throws Exception {
        MediaController car = connect(a, "com.google.android.projection.gearhead", false);
        // Index 1 of the bundled list is Kaya 959.
        car.setMediaItem(new MediaItem.Builder().setMediaId(svc.library().children(CarLibrary.ZA).get(1).mediaId).build());
        waitFor("the station", () -> player.getMediaItemCount() == 1);
        car.clearMediaItems();
        waitFor("an empty player", () -> player.getMediaItemCount() == 0);
        // Play on an empty player resumes the last station.
        car.play();
        waitFor("the resumed station", () -> player.getMediaItemCount() == 1);
        assertEquals("Kaya 959", String.valueOf(player.getMediaMetadata().title));

        // resume false turns that off. The half-second idle gives a resume the time it would need
        // to show up.
        data(call(a, "setLibrary", "{\"json\":\"{}\",\"resume\":false}"));
        car.clearMediaItems();
        car.play();
        idle(500);
        assertEquals(0, player.getMediaItemCount());
    }

    @Test public void libraryRules() throws Exception {
        CarLibrary lib = svc.library();
        // enc percent-encodes a space as %20, not as +.
        assertEquals("smooth%20jazz", CarLibrary.enc("smooth jazz"));
        // A subtitle joins the country and the first tag with a middle dot; without a country it
        // is just the first tag.
        assertEquals("Germany · rock", String.valueOf(lib.fromStation(
                new JSONObject("{\"url\":\"http://s.example/1\",\"tags\":\"rock,pop\",\"country\":\"Germany\"}"), null).mediaMetadata.subtitle));
        assertEquals("rock", String.valueOf(lib.fromStation(
                new JSONObject("{\"url\":\"http://s.example/2\",\"tags\":\"rock\"}"), null).mediaMetadata.subtitle));
        // A yt item and an item without a url both give null.
        assertNull(lib.fromJson(new JSONObject("{\"type\":\"yt\",\"url\":\"http://v.example/1\"}"), null));
        assertNull(lib.fromJson(new JSONObject("{\"title\":\"No address\"}"), null));
        // A song is marked not live through the live extra.
        assertFalse(lib.fromJson(new JSONObject("{\"type\":\"song\",\"url\":\"http://m.example/1\"}"), null)
                .mediaMetadata.extras.getBoolean("live"));
        // Any plain address resolves, while an unknown za: id does not.
        assertNotNull(lib.resolve("https://any.example/stream"));
        assertNull(lib.resolve("za:unknown"));
        // A query made only of filler words matches the whole bundled list in the car's order, and
        // "5 fm" matches 5FM despite the space.
        assertEquals(children(connect(a, a.getPackageName(), true), "za"), titles(lib.search("play station please")));
        assertEquals(Arrays.asList("5FM"), titles(lib.search("5 fm")));
    }
}
