// Stand-in for ML Kit's InputImage (its barcode reader runs only in a native library that this JVM
// can't load): a camera frame handed to the barcode reader.
package com.google.mlkit.vision.common;

import android.media.Image;

public final class InputImage {
  private final Image mediaImage;

  private InputImage(Image mediaImage) { this.mediaImage = mediaImage; }

  /**
   * Rotation is ignored here; ML Kit honours it.
   */
  public static InputImage fromMediaImage(Image image, int rotationDegrees) { return new InputImage(image); }

  public Image getMediaImage() { return mediaImage; }
}
