// Stand-in for ML Kit's code scanner options (Google Play services), see README: "Stand-ins".
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
    final int formats;

    private GmsBarcodeScannerOptions(int formats) { this.formats = formats; }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... more) {
            formats = format;
            for (int f : more) formats |= f;
            return this;
        }

        public GmsBarcodeScannerOptions build() { return new GmsBarcodeScannerOptions(formats); }
    }
}
