// Stand-in for ML Kit's BarcodeScanning (its reader runs only in a native library that this JVM
// can't load): hands out a scanner that reads with ZXing.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
  private BarcodeScanning() {}

  public static BarcodeScanner getClient(BarcodeScannerOptions options) { return new BarcodeScanner(options); }
}
