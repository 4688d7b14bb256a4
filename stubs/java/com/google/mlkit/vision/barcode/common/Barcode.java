// Stand-in for ML Kit's Barcode (its reader runs only in a native library that this JVM can't load):
// one barcode read, and the formats a scanner can be asked for.
package com.google.mlkit.vision.barcode.common;

public final class Barcode {
  public static final int FORMAT_CODE_128 = 1;
  /**
   * From here on, these flag values differ from ML Kit's.
   */
  public static final int FORMAT_EAN_13 = 2;
  public static final int FORMAT_EAN_8 = 4;
  public static final int FORMAT_UPC_A = 8;
  public static final int FORMAT_UPC_E = 16;

  private final String rawValue;

  public Barcode(String rawValue) { this.rawValue = rawValue; }

  public String getRawValue() { return rawValue; }
}
