/*
 * Decides whether a WebView request should be blocked and builds the script injected into pages.
 * Rules come from bundled assets (seed domains, a never-block list, a page script and per-host CSS
 * in JSON) and from filter lists downloaded into app storage. ensureLoaded merges them once.
 * refreshInBackground downloads stale lists, clears loaded and rebuilds. shouldBlock first exempts
 * protected URLs and pages, then checks ad paths on YouTube and Google hosts, then walks host
 * suffixes against the exception and block sets. All callers share one instance from get().
 */
package com.cytalix.radio;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AdBlock {
    /**
     * Each list is cached by its index as list0.txt, list1.txt and list2.txt, so reordering or
     * removing entries changes which cached file belongs to which URL.
     */
    private static final String[] LISTS = {
        "https://easylist.to/easylist/easylist.txt",
        "https://easylist.to/easylist/easyprivacy.txt",
        "https://ublockorigin.github.io/uAssets/filters/filters.txt",
    };
    // ||example.com^ — optional $third-party; ASCII hostname through the TLD
    private static final Pattern RULE = Pattern.compile("^\\|\\|([a-z0-9.-]+\\.[a-z]{2,})\\^(\\$third-party)?$");
    // Ad-related paths blocked on YouTube/Google hosts, where host matching alone isn't enough.
    private static final String[] YT_PATHS = {
        "/pagead/", "/api/stats/ads", "/ptracking", "/get_midroll_",
        "/pcs/activeview", "/youtubei/v1/log_event?alt=json&ad",
        "doubleclick.net/", "/ad_break", "/adview"
    };

    /**
     * Created lazily by get() under the class lock.
     */
    private static AdBlock instance;

    private final Context ctx;
    // Replaced as whole sets and lists by ensureLoaded().
    private volatile Set<String> domains = new HashSet<>();
    /**
     * Hosts from @@ rules; a hit here ends the suffix walk in shouldBlock with no block.
     */
    private volatile Set<String> exceptions = new HashSet<>();
    /**
     * Entries containing "/" are matched as prefixes of the scheme-less URL, others as domains.
     */
    private volatile List<String> never = new ArrayList<>();
    private String script = "";
    private JSONObject cosmetic = new JSONObject();
    private volatile boolean loaded = false;

    public static synchronized AdBlock get(Context ctx) {
        // Holds the application context, so the singleton does not keep an Activity alive.
        if (instance == null) instance = new AdBlock(ctx.getApplicationContext());
        return instance;
    }
    private AdBlock(Context ctx) { this.ctx = ctx; }

    /**
     * Any failure to open or read yields "", which the loader treats as an empty list or script.
     */
    private String asset(String path) {
        try (InputStream in = ctx.getAssets().open(path)) { return readAll(in); }
        catch (Exception e) { return ""; }
    }
    private static String readAll(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        char[] buf = new char[16384]; int n;
        while ((n = r.read(buf)) > 0) b.append(buf, 0, n);
        return b.toString();
    }
    /**
     * mkdirs runs on every call; its result is ignored because the folder may already exist.
     */
    private File dir() { File f = new File(ctx.getFilesDir(), "adblock"); f.mkdirs(); return f; }

    /**
     * Builds fresh sets and a fresh never list and assigns them before setting loaded, so readers
     * on other threads see a whole old or a whole new set. Only .txt files are parsed, so a .tmp
     * left by a partial download is ignored.
     */
    synchronized void ensureLoaded() {
        if (loaded) return;
        Set<String> d = new HashSet<>(), ex = new HashSet<>();
        List<String> nv = new ArrayList<>();
        // Seed lines go straight into the block set as hosts, without the RULE check.
        for (String l : asset("public/adblock/seed.txt").split("\n")) { l = l.trim(); if (!l.isEmpty()) d.add(l); }
        for (String l : asset("public/adblock/never.txt").split("\n")) { l = l.trim(); if (!l.isEmpty()) nv.add(l); }
        script = asset("public/adblock/adblock.js");
        // If the JSON does not parse, the previous cosmetic object is kept (initially empty).
        try { cosmetic = new JSONObject(asset("public/adblock/cosmetic.json")); } catch (Exception ignored) {}
        File[] files = dir().listFiles();
        if (files != null) for (File f : files) if (f.getName().endsWith(".txt")) {
            // A file that fails to read is skipped, and the other lists are still parsed.
            try (InputStream in = new FileInputStream(f)) { parse(readAll(in), d, ex); } catch (Exception ignored) {}
        }
        domains = d; exceptions = ex; never = nv; loaded = true;
    }

    private static void parse(String text, Set<String> d, Set<String> ex) {
        for (String raw : text.split("\n")) {
            String l = raw.trim();
            // Skips blank lines, "!" comments, "[" headers and any line with "#", which covers
            // element-hiding rules.
            if (l.isEmpty() || l.startsWith("!") || l.startsWith("[") || l.contains("#")) continue;
            boolean exc = l.startsWith("@@");
            // For example, "@@||cdn.example.com^" adds cdn.example.com to exceptions, and
            // "||ads.example.com^$third-party" adds ads.example.com to domains. A rule with other
            // options, such as "$script", or with a path does not match and is dropped.
            Matcher m = RULE.matcher(exc ? l.substring(2) : l);
            if (m.matches()) (exc ? ex : d).add(m.group(1));
        }
    }

    void refreshInBackground() {
        new Thread(() -> {
            boolean any = false;
            for (int i = 0; i < LISTS.length; i++) {
                File out = new File(dir(), "list" + i + ".txt");
                // A cached list younger than seven days (7 × 86,400,000 = 604,800,000 ms) is not
                // fetched again.
                if (out.exists() && System.currentTimeMillis() - out.lastModified() < 7L * 86400000L) continue;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(LISTS[i]).openConnection();
                    c.setConnectTimeout(15000); c.setReadTimeout(30000);
                    c.setRequestProperty("User-Agent", "Cytalix/1.0 (Android)");
                    // On a non-200 response the old cached file, if any, stays in use.
                    if (c.getResponseCode() != 200) { c.disconnect(); continue; }
                    File tmp = new File(dir(), "list" + i + ".tmp");
                    try (InputStream in = c.getInputStream(); OutputStream o = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[16384]; int n;
                        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
                    }
                    // A download of 1000 bytes or less is left as .tmp, which the loader ignores,
                    // and the old list stays. If renameTo fails, the old list also stays.
                    if (tmp.length() > 1000 && tmp.renameTo(out)) any = true;
                    c.disconnect();
                } catch (Exception ignored) { }
            }
            // Inside the lambda, this is the AdBlock instance, so the lock is the same one
            // ensureLoaded uses. Readers keep the old sets until the rebuilt ones are assigned.
            if (any) { synchronized (this) { loaded = false; } ensureLoaded(); }
        }, "cytalix-adblock").start();
    }

    private static boolean domainMatch(String host, String pattern) {
        // The leading dot stops "notexample.com" from matching "example.com", while
        // "a.example.com" still matches.
        return host.equals(pattern) || host.endsWith("." + pattern);
    }
    boolean isProtected(String url) {
        Uri u = Uri.parse(url);
        String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
        String full = url.toLowerCase().replaceFirst("^[a-z]+://", "");
        for (String p : never) {
            if (p.contains("/")) { if (full.startsWith(p)) return true; }
            else if (domainMatch(h, p)) return true;
        }
        return false;
    }

    public boolean shouldBlock(String url, String pageUrl) {
        ensureLoaded();
        // The request is allowed whenever it or its page is on the never list.
        if (url == null || !url.startsWith("http") || isProtected(url) || (pageUrl != null && isProtected(pageUrl))) return false;
        String h = Uri.parse(url).getHost();
        if (h == null) return false;
        h = h.toLowerCase();
        // These host checks have no dot boundary, so any host ending in these strings qualifies.
        // Paths are searched anywhere in the full URL, query included.
        if (h.endsWith("youtube.com") || h.endsWith("googlevideo.com") || h.endsWith("google.com")) {
            for (String s : YT_PATHS) if (url.contains(s)) return true;
            if (h.endsWith("googlevideo.com") && url.contains("&oad=")) return true;
        }
        // For "x.ads.example.com" this checks "x.ads.example.com", then "ads.example.com", then
        // "example.com", never the bare TLD. The longest suffix decides first: with
        // ads.example.com blocked and example.com excepted, the request is blocked at the second
        // step.
        String[] parts = h.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = i; j < parts.length; j++) { if (sb.length() > 0) sb.append('.'); sb.append(parts[j]); }
            String d = sb.toString();
            if (exceptions.contains(d)) return false;
            if (domains.contains(d)) return true;
        }
        return false;
    }

    /** Builds the script that injects the page's element-hiding stylesheet, followed by the adblock script. */
    public String pageScript(String pageUrl) {
        ensureLoaded();
        String h = Uri.parse(pageUrl).getHost();
        h = h == null ? "" : h.toLowerCase();
        // Rules under "*" apply to every page. Rules under each key whose domain matches the host
        // are appended after them, separated by newlines.
        StringBuilder css = new StringBuilder(cosmetic.optString("*", ""));
        for (Iterator<String> it = cosmetic.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("*") && domainMatch(h, k)) css.append('\n').append(cosmetic.optString(k));
        }
        // The element id keeps a repeated injection from adding a second style element, and
        // JSONObject.quote turns the CSS into a JavaScript string literal. The adblock script
        // follows the stylesheet code.
        return "(function(){try{if(!document.getElementById('imp-adblock-css')){var s=document.createElement('style');"
            + "s.id='imp-adblock-css';s.textContent=" + JSONObject.quote(css.toString())
            + ";(document.head||document.documentElement).appendChild(s);}}catch(e){}})();\n" + script;
    }

    /**
     * Counts block domains only, not exceptions.
     */
    public int ruleCount() { ensureLoaded(); return domains.size(); }
    static List<String> none() { return Collections.emptyList(); }
}
