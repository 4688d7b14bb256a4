// Stand-in for ML Kit's BarcodeScannerOptions (its reader runs only in a native library that this
// JVM can't load): the barcode formats a scanner looks for, as Barcode.FORMAT_ flags.
package com.google.mlkit.vision.barcode;

public final class BarcodeScannerOptions {
  private final int formats;

  private BarcodeScannerOptions(int formats) { this.formats = formats; }

  public int getBarcodeFormats() { return formats; }

  public static final class Builder {
    private int formats;

    public Builder setBarcodeFormats(int... formats) {
      this.formats = 0;
      for (int f : formats) this.formats |= f;
      return this;
    }

    public BarcodeScannerOptions build() { return new BarcodeScannerOptions(formats); }
  }
}
