/*
 * Exercises the ImpUpdate plugin: applying a zipped web bundle served from a local server,
 * checking status, reverting, forgetting a saved bundle whose files are gone, rejecting bad input,
 * and switching the launcher alias. Each test first starts the service and launches MainActivity.
 * The apply helper takes a one-entry zip built in memory, computes its SHA-256 as lowercase hex
 * unless a checksum is given, serves it and calls apply with version "2.0", allowing 20 s of
 * clock.
 */
package com.cytalix.radio;

import static com.cytalix.radio.StartApp.*;
import static com.cytalix.radio.Support.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    MainActivity a;

    @Before public void start() {
        service();
        a = launch().get();
    }

    /**
     * The entry name is written exactly as given, "../" included, so the path check can be tested.
     */
    static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(text.getBytes("UTF-8"));
        }
        return b.toByteArray();
    }

    private JSObject apply(byte[] zip, String sha) throws Exception {
        if (sha == null) {
            StringBuilder hex = new StringBuilder();
            // %02x turns each digest byte into two lowercase hex digits, so the 32-byte digest
            // becomes 64 characters.
            for (byte x : MessageDigest.getInstance("SHA-256").digest(zip)) hex.append(String.format("%02x", x));
            sha = hex.toString();
        }
        String url = serve(zip, "application/zip") + "/web.zip";
        return call(a, "ImpUpdate", "apply", "{\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\",\"version\":\"2.0\"}", 20_000);
    }

    @Test public void appliesAVerifiedUpdateThatNewStartsServeUntilReverted() throws Exception {
        JSObject r = data(apply(zip("www/index.html", "<title>Update 2</title>"), null));
        assertEquals("2.0", r.getString("version"));
        assertTrue(r.getString("path").endsWith("www-live/2.0/www"));
        JSObject st = data(call(a, "ImpUpdate", "status", "{}", 5000));
        assertTrue(st.getBool("active"));
        assertEquals("2.0", st.getString("version"));
        // A fresh launch after apply shows that later starts serve the new bundle: the root of the
        // local URL answers with the updated page.
        MainActivity next = launch().get();
        assertTrue(request(next.getBridge().getWebView(), next.getBridge().getLocalUrl() + "/").contains("Update 2"));

        data(call(next, "ImpUpdate", "revert", "{}", 5000));
        assertFalse(data(call(next, "ImpUpdate", "status", "{}", 5000)).getBool("active"));
    }

    @Test public void aSavedUpdateThatHasGoneIsForgottenAtStart() throws Exception {
        String path = data(apply(zip("index.html", "<title>Update 2</title>"), null)).getString("path");
        // Removing index.html from the applied folder makes the saved path unusable, so the next
        // launch is expected to clear the saved path preference to empty.
        new File(path, "index.html").delete();
        launch();
        assertEquals("", a.getSharedPreferences(ImpUpdatePlugin.PREF, 0).getString(ImpUpdatePlugin.KEY_PATH, ""));
    }

    @Test public void refusesABadChecksumAZipWithoutAPageAndAPathThatWalksUpwards() throws Exception {
        assertEquals("The update file failed its SHA-256 check and was discarded",
                error(apply(zip("index.html", "x"), "00ff")));
        // After a failed check the downloaded zip in the cache dir must be gone.
        assertFalse(new File(a.getCacheDir(), "cytalix-web-update.zip").exists());
        assertEquals("No SHA-256 checksum", error(apply(zip("index.html", "x"), "")));
        assertEquals("The update zip did not contain index.html", error(apply(zip("app.js", "x"), null)));
        // The offending entry name is repeated in the error message.
        assertEquals("Refusing a path that walks upwards: ../index.html", error(apply(zip("../index.html", "x"), null)));
        assertFalse(data(call(a, "ImpUpdate", "status", "{}", 5000)).getBool("active"));
    }

    @Test public void choosesTheLauncherIcon() throws Exception {
        PackageManager pm = a.getPackageManager();
        assertEquals("com.cytalix.radio.LauncherStudio",
                data(call(a, "ImpUpdate", "setLauncher", "{\"id\":\"studio\"}", 5000)).getString("alias"));
        java.util.List<android.content.pm.ResolveInfo> icons = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(a.getPackageName()), 0);
        // After the switch only one launcher entry remains, the chosen alias.
        assertEquals(1, icons.size());
        assertEquals("com.cytalix.radio.LauncherStudio", icons.get(0).activityInfo.name);
        // The id "neon" maps to the LauncherMyRadio alias.
        assertEquals("com.cytalix.radio.LauncherMyRadio",
                data(call(a, "ImpUpdate", "setLauncher", "{\"id\":\"neon\"}", 5000)).getString("alias"));
    }
}
