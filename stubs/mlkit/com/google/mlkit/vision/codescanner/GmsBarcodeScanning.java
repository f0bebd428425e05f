// Stand-in for ML Kit's code scanner (Google Play services with a camera), see README: "Stand-ins".
// The camera's picture is the image file named by the system property "cytalix.camera";
// a QR code in it is decoded with ZXing.
package com.google.mlkit.vision.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public final class GmsBarcodeScanning {
    private GmsBarcodeScanning() {}

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return () -> {
            String picture = System.getProperty("cytalix.camera");
            // No picture: the user closed the camera.
            if (picture == null || picture.isEmpty()) return Tasks.forCanceled();
            Bitmap b = BitmapFactory.decodeFile(picture);
            if (b == null) return Tasks.forException(new Exception("Couldn't read the camera picture"));
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            try {
                String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
                return Tasks.forResult(new Barcode(text));
            } catch (NotFoundException e) {
                return Tasks.forException(new Exception("No code found"));
            }
        };
    }
}
