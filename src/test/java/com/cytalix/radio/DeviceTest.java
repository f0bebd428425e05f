/*
 * Robolectric tests of the device features the ImpPlayer plugin gives the page. These are document
 * pickers for audio and text, sharing, saving into Downloads, text to speech, the battery
 * optimisation setting and window colouring. Picker tests send the call and let the plugin open
 * the picker. They then answer it through the shadow activity and read the page's answer.
 */
package com.cytalix.radio;

import static com.cytalix.radio.StartApp.*;
import static com.cytalix.radio.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;


import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    MainActivity a;

    @Before public void start() {
        service();
        a = launch().get();
    }

    /** The document picker answering the page's call; returns the page's answer. */
    private com.getcapacitor.JSObject pick(String method, int code, Intent picked) {
        // send does not wait for the answer; it returns the call id that answers reads later.
        String id = send(a, "ImpPlayer", method, "{}");
        idle(100);
        // The plugin must have opened an ACTION_OPEN_DOCUMENT picker for a result.
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        shadowOf(a).receiveResult(req.intent, code, picked);
        idle(100);
        return answers(id).get(0);
    }

    @Test public void picksAudioFilesWithTheirNames() throws Exception {
        Uri one = Uri.parse("content://docs.example/audio/1"), two = Uri.parse("content://docs.example/audio/2");
        // This cursor gives the first file's display name for whatever column is asked.
        shadowOf(a.getContentResolver()).setCursor(one, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "Morning Show.mp3"; }
            @Override public void close() { }
        });
        Intent picked = new Intent();
        // Two files picked at once arrive as ClipData items.
        picked.setClipData(ClipData.newRawUri("", one));
        picked.getClipData().addItem(new ClipData.Item(two));
        org.json.JSONArray files = data(pick("pickAudio", Activity.RESULT_OK, picked)).getJSONArray("files");
        assertEquals("Morning Show.mp3", files.getJSONObject(0).getString("name"));
        assertEquals(two.toString(), files.getJSONObject(1).getString("uri"));
        // The second file has no cursor, so its name falls back to the last part of its path, 2.
        assertEquals("2", files.getJSONObject(1).getString("name"));
        // A cancelled pick is answered with the error cancelled.
        assertEquals("cancelled", error(pick("pickAudio", Activity.RESULT_CANCELED, null)));
    }

    @Test public void importsATextFileUpToTheSizeLimit() {
        Uri notes = Uri.parse("content://docs.example/notes.txt"), huge = Uri.parse("content://docs.example/huge.txt");
        // The check mark makes sure multi-byte text comes back whole.
        shadowOf(a.getContentResolver()).registerInputStream(notes, new ByteArrayInputStream("Station list ✓".getBytes()));
        // Produces 20,010,000 bytes of x one at a time, so nothing large is held in memory, and
        // the plugin must refuse the file.
        shadowOf(a.getContentResolver()).registerInputStream(huge, new InputStream() {
            int left = 20_010_000;
            @Override public int read() { return left-- > 0 ? 'x' : -1; }
        });
        assertEquals("Station list ✓", data(pick("pickText", Activity.RESULT_OK, new Intent().setData(notes))).getString("text"));
        assertEquals("File too big", error(pick("pickText", Activity.RESULT_OK, new Intent().setData(huge))));
    }

    @Test public void sharesText() {
        data(call(a, "share", "{\"text\":\"Listen to Kaya 959\",\"title\":\"Share station\"}"));
        // Sharing goes through a chooser whose wrapped intent carries the text.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Listen to Kaya 959", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void savesAFileToDownloads() throws Exception {
        // The page gets back the path under Downloads, Cytalix/stations.json. MediaStore receives
        // the bare name and the Download/Cytalix folder.
        assertEquals("Cytalix/stations.json",
                data(call(a, "saveFile", "{\"name\":\"stations.json\",\"text\":\"[1,2]\"}")).getString("name"));
        android.content.ContentValues saved = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("stations.json", saved.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/Cytalix", saved.getAsString(MediaStore.Downloads.RELATIVE_PATH));
    }

    @Test public void speaksText() throws Exception {
        String id = send(a, "ImpPlayer", "speak", "{\"text\":\"Good morning\"}");
        // The engine appears only after the call is handled, so the test polls for it.
        waitFor("the speech engine", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        Thread.sleep(100);   // the engine starts after the plugin has made it
        // Robolectric does not finish engine setup by itself. Reporting success lets the plugin
        // speak and answer.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(100);
        data(answers(id).get(0));
        assertEquals("Good morning", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test public void reportsAndRequestsBatteryOptimisation() {
        // The shadow PowerManager reports the app as already exempt.
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        assertTrue(data(call(a, "batteryStatus", "{}")).getBool("ignoring"));
        data(call(a, "requestBattery", "{}"));
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request names the app's own package as a package: URI.
        assertEquals("package:com.cytalix.radio", request.getDataString());
    }

    @Test public void coloursTheWindowAndIgnoresABadColour() {
        data(call(a, "setTheme", "{\"color\":\"#123456\"}"));
        // #123456 is made opaque, 0xff123456, for both the status bar and the window background.
        assertEquals(0xff123456, a.getWindow().getStatusBarColor());
        assertEquals(0xff123456, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        // An unparsable colour is answered without error and changes nothing. The navigation bar
        // shows that the earlier colour was set there too.
        data(call(a, "setTheme", "{\"color\":\"not a colour\"}"));
        assertEquals(0xff123456, a.getWindow().getNavigationBarColor());
    }
}
