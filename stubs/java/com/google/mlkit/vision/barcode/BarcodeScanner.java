// Stand-in for ML Kit's BarcodeScanner (its reader runs only in a native library that this JVM can't
// load): reads the frame's luminance (the Y plane) with ZXing, for the formats asked for.
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class BarcodeScanner {
  private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

  BarcodeScanner(BarcodeScannerOptions options) {
    int asked = options.getBarcodeFormats();
    List<BarcodeFormat> formats = new ArrayList<>();
    if ((asked & Barcode.FORMAT_CODE_128) != 0) formats.add(BarcodeFormat.CODE_128);
    if ((asked & Barcode.FORMAT_EAN_13) != 0) formats.add(BarcodeFormat.EAN_13);
    if ((asked & Barcode.FORMAT_EAN_8) != 0) formats.add(BarcodeFormat.EAN_8);
    if ((asked & Barcode.FORMAT_UPC_A) != 0) formats.add(BarcodeFormat.UPC_A);
    if ((asked & Barcode.FORMAT_UPC_E) != 0) formats.add(BarcodeFormat.UPC_E);
    hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
  }

  /**
   * Decodes on the calling thread and returns a finished Task, whereas ML Kit runs detection in
   * the background.
   */
  public Task<List<Barcode>> process(InputImage image) {
    try {
      return Tasks.forResult(read(image.getMediaImage()));
    } catch (RuntimeException e) {
      return Tasks.forException(e);
    }
  }

  private List<Barcode> read(Image image) {
    Image.Plane luma = image.getPlanes()[0];
    ByteBuffer buffer = luma.getBuffer().duplicate();
    byte[] data = new byte[buffer.remaining()];
    buffer.get(data);
    int stride = luma.getRowStride();
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
        data, stride, data.length / stride, 0, 0, image.getWidth(), image.getHeight(), false);
    try {
      String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
      // At most one barcode per frame here; ML Kit can return several.
      return Collections.singletonList(new Barcode(text));
    } catch (ReaderException nothingRead) {
      return Collections.emptyList();
    }
  }
}
