/*
 * Turns a library JSON string kept in shared preferences, plus a bundled asset of curated station
 * folders, into media3 MediaItem trees for browsing, search and playback. children dispatches on a
 * parent media id: fixed ids map to library arrays or curated lists, and prefixed ids ("g:",
 * "pl:", "mood:") carry array indexes or a mood key that are parsed back out. Each playable item
 * is built by playable, which stores it in an in-memory cache keyed by its stream URL, so resolve
 * can later return the browsed item. Mood folders and the search fallback fetch JSON arrays from
 * Radio-Browser, trying several hosts in turn. Favourites and the last played item are written
 * back into the same preferences file.
 */
package com.cytalix.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the Android Auto media tree from the library JSON kept in
 * SharedPreferences and the bundled stations.json. Mood folders and search
 * query the public Radio-Browser API.
 */
public class CarLibrary {

    /**
     * Media ids of the top-level folders; children switches on these exact strings, so renaming
     * one changes which branch handles it.
     */
    static final String ROOT = "root";
    static final String FAV = "fav";
    static final String GROUPS = "groups";
    static final String ZA = "za";
    static final String MOODS = "moods";
    static final String RECENT = "recent";
    static final String WORLD = "world";
    static final String PODS = "pods";
    static final String PLAYLISTS = "pls";

    // Content style hints: list or grid rendering for browsable and playable children.
    static final String STYLE_GROUP =
            "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT";
    /**
     * Values for these hint keys are LIST or GRID below.
     */
    static final String STYLE_PLAYABLE =
            "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    static final String STYLE_BROWSABLE =
            "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    static final int LIST = 1;
    static final int GRID = 2;

    private final Context ctx;
    /**
     * Keyed by media id, which is also the stream URL; guarded by synchronizing on the map itself,
     * and an item built later with the same id replaces the earlier one.
     */
    private final Map<String, MediaItem> cache = new HashMap<String, MediaItem>();
    /**
     * Null until the first curated() call; a failed load stores an empty object, so the asset is
     * not read again.
     */
    private JSONObject curated;

    /**
     * Keeps the application context rather than the one passed in, so this object does not keep a
     * shorter-lived context alive.
     */
    CarLibrary(Context c) { this.ctx = c.getApplicationContext(); }

    SharedPreferences prefs() {
        return ctx.getSharedPreferences("cytalix_car", Context.MODE_PRIVATE);
    }

    JSONObject lib() {
        // Re-read and re-parsed on every call, so a setLibrary write shows up on the next browse;
        // a missing or malformed value gives an empty object, and callers then see null arrays and
        // build empty folders.
        try { return new JSONObject(prefs().getString("library", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following lib() already sees the new JSON.
     */
    void setLibrary(String json) { prefs().edit().putString("library", json).apply(); }

    synchronized JSONObject curated() {
        if (curated == null) {
            try (InputStream is = ctx.getAssets().open("public/data/stations.json")) {
                // The buffer is sized from available(), and the loop keeps reading until that many
                // bytes arrive or the stream ends; only the bytes actually read are decoded.
                int size = is.available();
                byte[] buf = new byte[size];
                int read = 0;
                while (read < size) {
                    int n = is.read(buf, read, size - read);
                    if (n <= 0) break;
                    read += n;
                }
                // Keeps only the "folders" object, whose keys are folder names such as "South
                // Africa" mapped to arrays of station objects.
                curated = new JSONObject(new String(buf, 0, read, StandardCharsets.UTF_8))
                        .optJSONObject("folders");
            } catch (Exception e) { curated = new JSONObject(); }
        }
        return curated;
    }

    /**
     * grandChildHint sets how the folder's playable children are drawn, while its browsable
     * children always use a list.
     */
    MediaItem folder(String id, String title, String sub, int grandChildHint) {
        Bundle extras = new Bundle();
        extras.putInt(STYLE_BROWSABLE, LIST);
        extras.putInt(STYLE_PLAYABLE, grandChildHint);
        MediaMetadata md = new MediaMetadata.Builder()
                .setTitle(title).setSubtitle(sub)
                .setIsBrowsable(true).setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                .setExtras(extras)
                .build();
        return new MediaItem.Builder().setMediaId(id).setMediaMetadata(md).build();
    }

    /**
     * The id doubles as the playback URI, so callers pass a stream URL; groupTitle, when given,
     * puts the item under a heading in its folder.
     */
    MediaItem playable(String id, String title, String sub, String art, boolean live,
                       String groupTitle) {
        Bundle extras = new Bundle();
        if (groupTitle != null) extras.putString(STYLE_GROUP, groupTitle);
        extras.putBoolean("live", live);
        MediaMetadata.Builder md = new MediaMetadata.Builder()
                .setTitle(title).setArtist(sub).setSubtitle(sub)
                .setAlbumTitle("Cytalix")
                .setIsBrowsable(false).setIsPlayable(true)
                .setExtras(extras)
                .setMediaType(live ? MediaMetadata.MEDIA_TYPE_RADIO_STATION
                                   : MediaMetadata.MEDIA_TYPE_MUSIC);
        // Only live items get a station name; rememberLast later reads a non-null station as the
        // live flag.
        if (live) md.setStation(title);
        if (art != null && !art.isEmpty())
            md.setArtworkUri(Uri.parse(art.replaceFirst("^http://", "https://")));
        MediaItem.Builder b = new MediaItem.Builder().setMediaId(id).setUri(Uri.parse(id)).setMediaMetadata(md.build());
        if (live) b.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().build());
        MediaItem item = b.build();
        // Every built item is cached, so resolve can return the full metadata when the player asks
        // for this id.
        synchronized (cache) { cache.put(id, item); }
        return item;
    }

    /**
     * Reads a library entry: type defaults to "radio", entries with no url or type "yt" yield
     * null, and only "radio" and "url" count as live. Title falls back to name then "Station", art
     * falls back to favicon.
     */
    MediaItem fromJson(JSONObject o, String grandChildGroupTitle) {
        String type = o.optString("type", "radio");
        String url = o.optString("url", "");
        if (url.isEmpty() || type.equals("yt")) return null;
        boolean live = type.equals("radio") || type.equals("url");
        return playable(url,
                o.optString("title", o.optString("name", "Station")),
                o.optString("sub", live ? "Live radio" : ""),
                o.optString("art", o.optString("favicon", "")),
                live,
                grandChildGroupTitle);
    }

    /**
     * Reads a Radio-Browser station, preferring url_resolved. Subtitle example: country "Kenya"
     * with tags "jazz,soul" gives "Kenya · jazz"; no country gives "jazz"; no tags gives just the
     * country. Stations are always treated as live.
     */
    MediaItem fromStation(JSONObject s, String grandChildGroupTitle) {
        String url = s.optString("url_resolved", s.optString("url", ""));
        if (url.isEmpty()) return null;
        String tags = s.optString("tags", "");
        String country = s.optString("country", "");
        String sub = !tags.isEmpty() ? country + (country.isEmpty() ? "" : " · ")
                + tags.split(",")[0] : country;
        return playable(url, s.optString("name", "Station").trim(), sub,
                s.optString("favicon", ""), true, grandChildGroupTitle);
    }

    /**
     * Checks the cache first; on a miss, an id starting with "http" becomes a bare live item
     * titled "Cytalix", and anything else gives null.
     */
    MediaItem resolve(String mediaId) {
        synchronized (cache) { MediaItem c = cache.get(mediaId); if (c != null) return c; }
        // Any HTTP(S) stream is playable even when the in-memory browse cache is empty.
        if (mediaId != null && mediaId.startsWith("http"))
            return playable(mediaId, "Cytalix", "", "", true, null);
        return null;
    }


    /**
     * The groups folder is listed only when the library holds a non-empty groups array; the other
     * folders are always present, in this order.
     */
    List<MediaItem> rootChildren() {
        List<MediaItem> r = new ArrayList<MediaItem>();
        r.add(folder(FAV, "Favourites", "Your stations", GRID));
        JSONArray groups = lib().optJSONArray("groups");
        if (groups != null && groups.length() > 0)
            r.add(folder(GROUPS, "My groups", groups.length() + " groups", LIST));
        r.add(folder(ZA, "South Africa", "Tested SA stations", GRID));
        r.add(folder(RECENT, "Recent", "Played lately", LIST));
        r.add(folder(MOODS, "Mood board", "Stations for every vibe", LIST));
        r.add(folder(WORLD, "World favourites", "BBC, NPR, DW and more", GRID));
        r.add(folder(PLAYLISTS, "Playlists", "Radio, podcasts and device music", LIST));
        r.add(folder(PODS, "Podcasts", "Latest episodes", LIST));
        return r;
    }

    /**
     * Any exception inside the switch is swallowed, so callers get whatever items were added
     * before it.
     */
    List<MediaItem> children(String parentId) {
        List<MediaItem> out = new ArrayList<MediaItem>();
        JSONObject lib = lib();
        try {
            switch (parentId) {
                case ROOT: return rootChildren();
                case FAV: addAll(out, lib.optJSONArray("favs"), null); break;
                case RECENT: addAll(out, lib.optJSONArray("recent"), null); break;
                case ZA: addStations(out, curated().optJSONArray("South Africa"), null); break;
                case WORLD: addStations(out, curated().optJSONArray("World Favourites"), null); break;
                case PODS: {
                    JSONArray pods = lib.optJSONArray("podcasts");
                    if (pods != null) for (int i = 0; i < pods.length(); i++) {
                        JSONObject p = pods.getJSONObject(i);
                        JSONArray eps = p.optJSONArray("episodes");
                        if (eps == null) continue;
                        // At most the first 10 episodes of each podcast are listed, as non-live
                        // items headed by the podcast's title.
                        for (int j = 0; j < Math.min(eps.length(), 10); j++) {
                            JSONObject e = eps.getJSONObject(j);
                            out.add(playable(e.optString("url"), e.optString("title"),
                                    p.optString("title"), e.optString("art", p.optString("art")),
                                    false, p.optString("title")));
                        }
                    }
                    break;
                }
                case PLAYLISTS: {
                    JSONArray pls = lib.optJSONArray("playlists");
                    if (pls != null) for (int i = 0; i < pls.length(); i++) {
                        JSONObject p = pls.getJSONObject(i);
                        // Folder ids carry the playlist's array index, e.g. "pl:2"; the default
                        // branch looks that index up again in the library as read when the folder
                        // is opened.
                        out.add(folder("pl:" + i, p.optString("name"),
                                p.optJSONArray("items") == null ? "" :
                                p.optJSONArray("items").length() + " items", LIST));
                    }
                    break;
                }
                case GROUPS: {
                    JSONArray g = lib.optJSONArray("groups");
                    if (g != null) for (int i = 0; i < g.length(); i++) {
                        JSONObject grp = g.getJSONObject(i);
                        out.add(folder("g:" + i, grp.optString("name"),
                                grp.optJSONArray("items") == null ? "" :
                                grp.optJSONArray("items").length() + " items", GRID));
                    }
                    break;
                }
                // Each mood folder id uses the row's key, e.g. "mood:focus", and its subtitle
                // shows the search tag.
                case MOODS:
                    for (String[] m : MOOD_TAGS)
                        out.add(folder("mood:" + m[0], m[1], "Stations: " + m[2], GRID));
                    break;
                default:
                    // "g:1" lists group 1's sub-group folders ("g:1:0", "g:1:1", ...) followed by
                    // its own items; "g:1:0" lists the items of sub-group 0. A non-numeric index
                    // throws and ends in the catch.
                    if (parentId.startsWith("g:")) {
                        String[] bits = parentId.split(":");
                        JSONArray g = lib.optJSONArray("groups");
                        int gi = Integer.parseInt(bits[1]);
                        if (g != null && gi < g.length()) {
                            JSONObject grp = g.getJSONObject(gi);
                            if (bits.length == 2) {
                                // First group level: the group's sub-groups,
                                // then the items assigned directly to it.
                                JSONArray subs = grp.optJSONArray("subs");
                                if (subs != null) for (int i = 0; i < subs.length(); i++)
                                    out.add(folder(parentId + ":" + i, subs.getJSONObject(i).optString("name"), "", GRID));
                                addAll(out, grp.optJSONArray("items"), null);
                            } else {
                                // Second group level: only the items of the
                                // chosen sub-group.
                                JSONArray subs = grp.optJSONArray("subs");
                                int si = Integer.parseInt(bits[2]);
                                if (subs != null && si < subs.length())
                                    addAll(out, subs.getJSONObject(si).optJSONArray("items"), null);
                            }
                        }
                    } else if (parentId.startsWith("pl:")) {
                        JSONArray pls = lib.optJSONArray("playlists");
                        int pi = Integer.parseInt(parentId.substring(3));
                        if (pls != null && pi < pls.length())
                            addAll(out, pls.getJSONObject(pi).optJSONArray("items"), null);
                    } else if (parentId.startsWith("mood:")) {
                        // The key after "mood:" is matched against MOOD_TAGS, and the row's tag is
                        // sent to Radio-Browser for up to 40 stations ordered by votes, highest
                        // first, hiding broken ones; this blocks the calling thread on the
                        // network.
                        String tag = parentId.substring(5);
                        for (String[] m : MOOD_TAGS) if (m[0].equals(tag)) {
                            addStations(out, radioBrowser("stations/bytag/" +
                                    enc(m[2]) + "?limit=40&order=votes&reverse=true&hidebroken=true"), null);
                        }
                    }
            }
        } catch (Exception ignored) { }
        // Empty when the id matches no branch or an index is out of range.
        return out;
    }

    /**
     * Skips non-object entries and entries fromJson rejects; addStations below does the same with
     * fromStation.
     */
    private void addAll(List<MediaItem> out, JSONArray a, String grandChildGroupTitle) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            MediaItem m = fromJson(o, grandChildGroupTitle);
            if (m != null) out.add(m);
        }
    }
    private void addStations(List<MediaItem> out, JSONArray a, String grandChildGroupTitle) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            MediaItem m = fromStation(o, grandChildGroupTitle);
            if (m != null) out.add(m);
        }
    }

    /**
     * Each row is {folder key, display title, Radio-Browser tag}.
     */
    static final String[][] MOOD_TAGS = {
            {"chill", "Chill", "chillout"}, {"party", "Party", "dance"},
            {"focus", "Focus", "lofi"}, {"workout", "Workout", "edm"},
            {"amapiano", "Amapiano Groove", "amapiano"}, {"braai", "Braai Vibes", "kwaito"},
            {"gospel", "Gospel Sunday", "gospel"}, {"sunday_morning", "Sunday Morning", "smooth jazz"},
            {"late_night", "Late Night", "deep house"}, {"throwback", "Throwback", "80s"},
            {"romance", "Romance", "love songs"}, {"happy", "Happy", "pop"}
    };

    /**
     * URLEncoder form-encodes a space as "+", which is swapped for "%20" so a tag fits in the URL
     * path: "smooth jazz" becomes "smooth%20jazz".
     */
    static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (Exception e) { return s; }
    }

    /**
     * Tries each host in order and returns the first 200 response parsed as a JSON array; a
     * timeout, other status or unparsable body moves on to the next host, and if all fail the
     * result is an empty array.
     */
    static JSONArray radioBrowser(String path) {
        String[] hosts = {"de1.api.radio-browser.info",
                "nl1.api.radio-browser.info", "at1.api.radio-browser.info"};
        for (String h : hosts) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("https://" + h + "/json/" + path).openConnection();
                c.setConnectTimeout(6000); c.setReadTimeout(9000);
                c.setRequestProperty("User-Agent", "Cytalix/1.1 (Android Auto)");
                if (c.getResponseCode() == 200) {
                    try (InputStream is = c.getInputStream()) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] b = new byte[8192]; int n;
                        while ((n = is.read(b)) > 0) bo.write(b, 0, n);
                        return new JSONArray(bo.toString("UTF-8"));
                    }
                }
                c.disconnect();
            } catch (Exception ignored) { }
        }
        return new JSONArray();
    }

    /** Searches the local library and bundled lists first; falls back to
     *  Radio-Browser when fewer than five local matches are found. Local
     *  matches come first in the result. */
    List<MediaItem> search(String query) {
        List<MediaItem> out = new ArrayList<MediaItem>();
        if (query == null) return out;
        // Lowercases and strips filler words: "Play Jazz FM please" becomes "jazz fm" after the
        // trim; spaces inside the query are kept.
        String q = query.toLowerCase(Locale.ROOT)
                .replaceAll("\\b(play|on cytalix|cytalix|radio station|station|please)\\b", "").trim();
        // A query made only of filler words returns the favourites, or the South Africa list when
        // there are none.
        if (q.isEmpty()) {
            out.addAll(children(FAV));
            if (out.isEmpty()) out.addAll(children(ZA));
            return out;
        }
        // Matching also runs without punctuation or spaces, so "jazz fm" (compact "jazzfm") finds
        // a title "Jazz-FM".
        String compact = q.replaceAll("[^a-z0-9]", "");
        List<MediaItem> local = new ArrayList<MediaItem>();
        local.addAll(children(FAV));
        local.addAll(children(RECENT));
        local.addAll(children(ZA));
        local.addAll(children(WORLD));
        // Media ids already added, so an entry found in several local lists, or again among the
        // remote results, appears once.
        Set<String> seen = new HashSet<String>();
        for (MediaItem m : local) {
            String t = String.valueOf(m.mediaMetadata.title).toLowerCase(Locale.ROOT);
            String tn = t.replaceAll("[^a-z0-9]", "");
            if ((tn.contains(compact) || t.contains(q)) && seen.add(m.mediaId)) out.add(m);
        }
        // Radio-Browser is queried only when fewer than five local matches were found, and its
        // results are appended after them.
        if (out.size() < 5) {
            JSONArray s = radioBrowser("stations/search?name=" + enc(q) +
                    "&limit=25&order=votes&reverse=true&hidebroken=true");
            for (int i = 0; i < s.length(); i++) {
                MediaItem m = fromStation(s.optJSONObject(i), null);
                if (m != null && seen.add(m.mediaId)) out.add(m);
            }
        }
        return out;
    }

    // ---- Last played persistence ----
    void rememberLast(MediaItem item) {
        // Only items with a local configuration, i.e. built with a URI, are saved; the saved entry
        // overwrites the previous "last" value.
        if (item == null || item.localConfiguration == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("url", item.localConfiguration.uri.toString());
            o.put("title", String.valueOf(item.mediaMetadata.title));
            o.put("sub", item.mediaMetadata.artist == null ? "" : String.valueOf(item.mediaMetadata.artist));
            o.put("art", item.mediaMetadata.artworkUri == null ? "" : item.mediaMetadata.artworkUri.toString());
            // True only for items built as live, since playable sets a station name only then.
            o.put("live", item.mediaMetadata.station != null);
            prefs().edit().putString("last", o.toString()).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Rebuilt through playable, so it is cached again; a missing live flag defaults to live.
     */
    MediaItem last() {
        try {
            JSONObject o = new JSONObject(prefs().getString("last", "{}"));
            if (!o.has("url")) return null;
            return playable(o.getString("url"), o.optString("title"),
                    o.optString("sub"), o.optString("art"), o.optBoolean("live", true), null);
        } catch (Exception e) { return null; }
    }

    // ---- One-touch Favourites ----
    boolean isFavourite(String url) {
        // Matches on the url field only, comparing against the library as stored now.
        JSONArray favs = lib().optJSONArray("favs");
        if (favs == null) return false;
        for (int i = 0; i < favs.length(); i++)
            if (url.equals(favs.optJSONObject(i).optString("url"))) return true;
        return false;
    }

    /** Toggles and persists in the library JSON.
     *  Returns the NEW state (true = now a favourite). */
    boolean toggleFavourite(MediaItem item) {
        // An item without a URI is left unchanged and reported as not a favourite.
        if (item == null || item.localConfiguration == null) return false;
        String url = item.localConfiguration.uri.toString();
        JSONObject lib = lib();
        JSONArray favs = lib.optJSONArray("favs");
        if (favs == null) favs = new JSONArray();
        JSONArray next = new JSONArray();
        boolean existed = false;
        // Copies every entry except those with this url, so duplicates of the same station are all
        // removed together.
        for (int i = 0; i < favs.length(); i++) {
            JSONObject o = favs.optJSONObject(i);
            if (o != null && url.equals(o.optString("url"))) existed = true;
            else next.put(o);
        }
        try {
            // A new favourite goes to the front of the array, so the most recently added one is
            // listed first.
            if (!existed) {
                JSONObject f = new JSONObject();
                // Stored as type "radio" so fromJson treats it as live; a missing artist becomes
                // the subtitle "Live radio".
                f.put("type", "radio"); f.put("id", url); f.put("url", url);
                f.put("title", String.valueOf(item.mediaMetadata.title));
                f.put("sub", item.mediaMetadata.artist == null ? "Live radio" : String.valueOf(item.mediaMetadata.artist));
                f.put("art", item.mediaMetadata.artworkUri == null ? "" : item.mediaMetadata.artworkUri.toString());
                JSONArray neu = new JSONArray();
                neu.put(f);
                for (int i = 0; i < next.length(); i++) neu.put(next.get(i));
                next = neu;
            }
            lib.put("favs", next);
            setLibrary(lib.toString());
        } catch (Exception ignored) {}
        // Based on whether the url was present before the toggle: true when it was just added,
        // false when it was removed.
        return !existed;
    }
}
