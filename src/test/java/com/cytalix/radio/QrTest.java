/*
 * Checks the scanQr plugin call for three camera outcomes: no picture, a picture holding a QR
 * code, and a blank picture. The helper draws a 240×240 image, saves it as PNG in the cache dir
 * and sets the system property "cytalix.camera" to its path, which the scanner client reads on
 * each scan; the @After hook clears the property so the next test starts with no picture.
 */
package com.cytalix.radio;

import static com.cytalix.radio.StartApp.*;
import static com.cytalix.radio.Support.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The camera is the stand-in's picture file (stubs/mlkit). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest {
    @After public void noPicture() { System.clearProperty("cytalix.camera"); }

    private static void picture(MainActivity a, String text) throws Exception {
        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        if (text != null) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            // Each true cell of the matrix becomes a black pixel; the matrix was asked for at
            // 240×240, so x and y map one to one onto the bitmap.
            for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) if (m.get(x, y)) b.setPixel(x, y, Color.BLACK);
        }
        File f = new File(a.getCacheDir(), "camera.png");
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.setProperty("cytalix.camera", f.getPath());
    }

    @Test public void scansAQrCodeAndRejectsPicturesWithoutOne() throws Exception {
        service();
        MainActivity a = launch().get();
        // With the property unset the scanner returns a cancelled task, which reaches the page as
        // the error "cancelled".
        assertEquals("cancelled", error(call(a, "scanQr", "{}")));
        picture(a, "https://radio.example/station?id=7");
        assertEquals("https://radio.example/station?id=7", data(call(a, "scanQr", "{}")).getString("text"));
        // Null text leaves the picture all white, so decoding finds nothing.
        picture(a, null);
        assertEquals("No code found", error(call(a, "scanQr", "{}")));
    }
}
