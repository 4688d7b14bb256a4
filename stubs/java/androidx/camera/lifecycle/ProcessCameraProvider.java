// Stand-in for CameraX's ProcessCameraProvider (not served) and for the phone's camera, a device.
// What the camera sees is the picture file named by the system property nma.camera.picture: while an
// ImageAnalysis with an analyzer is bound, a camera thread turns it into YUV_420_888 frames (rotation
// 0) and hands them to the analyzer on its executor, the next only after the last one is closed, and
// none after unbindAll. With no picture set, no frames come.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public final class ProcessCameraProvider {
  private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
  private static final long FRAME_MILLIS = 33;

  private volatile Thread camera;   // the running camera thread, null while nothing is bound

  private ProcessCameraProvider() {}

  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    // Completes at once here; CameraX's future completes asynchronously.
    return Futures.immediateFuture(INSTANCE);
  }

  /**
   * The owner and selector are ignored and the binding does not follow the lifecycle, unlike
   * CameraX, which unbinds when the owner is destroyed; it also returns nothing instead of a
   * Camera.
   */
  public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
    String picture = System.getProperty("nma.camera.picture");
    Bitmap scene = picture == null ? null : BitmapFactory.decodeFile(picture);
    for (UseCase useCase : useCases) {
      // Only an ImageAnalysis whose analyzer was set before binding gets frames; CameraX also
      // accepts an analyzer set after binding, and it drives Preview too.
      if (scene != null && useCase instanceof ImageAnalysis && ((ImageAnalysis) useCase).getAnalyzer() != null) {
        Image image = yuvImage(scene);
        Thread t = new Thread(() -> film(image, (ImageAnalysis) useCase), "camera");
        t.setDaemon(true);
        camera = t;
        t.start();
      }
    }
  }

  public synchronized void unbindAll() {
    if (camera != null) camera.interrupt();
    camera = null;
  }

  private void film(Image image, ImageAnalysis analysis) {
    Thread self = Thread.currentThread();
    try {
      while (camera == self) {
        Semaphore closed = new Semaphore(0);
        ImageProxy frame = new Frame(image, closed);
        analysis.getExecutor().execute(() -> {
          if (camera == self) analysis.getAnalyzer().analyze(frame);
          else frame.close();
        });
        closed.acquire();
        Thread.sleep(FRAME_MILLIS);
      }
    } catch (InterruptedException unbound) {
      // unbindAll stopped the camera
    }
  }

  /** The scene's pixels as a YUV_420_888 image: full-size Y plane, U and V at half size (BT.601). */
  private static Image yuvImage(Bitmap scene) {
    final int w = scene.getWidth(), h = scene.getHeight(), cw = (w + 1) / 2, ch = (h + 1) / 2;
    int[] argb = new int[w * h];
    scene.getPixels(argb, 0, w, 0, 0, w, h);
    byte[] y = new byte[w * h], u = new byte[cw * ch], v = new byte[cw * ch];
    for (int row = 0; row < h; row++) {
      for (int col = 0; col < w; col++) {
        int c = argb[row * w + col], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        y[row * w + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        if (row % 2 == 0 && col % 2 == 0) {
          int i = (row / 2) * cw + col / 2;
          u[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
          v[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        }
      }
    }
    final Image.Plane[] planes = {plane(y, w), plane(u, cw), plane(v, cw)};
    final long timestamp = System.nanoTime();
    return new Image() {
      @Override public int getFormat() { return ImageFormat.YUV_420_888; }
      @Override public int getWidth() { return w; }
      @Override public int getHeight() { return h; }
      @Override public long getTimestamp() { return timestamp; }
      @Override public int getTransform() { return 0; }
      @Override public int getScalingMode() { return 0; }
      @Override public Image.Plane[] getPlanes() { return planes; }
      @Override public void close() {}
    };
  }

  private static Image.Plane plane(final byte[] data, final int rowStride) {
    return new Image.Plane() {
      @Override public int getRowStride() { return rowStride; }
      @Override public int getPixelStride() { return 1; }
      @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
    };
  }

  private static final class Frame implements ImageProxy {
    private final Image image;
    private final Semaphore closed;

    Frame(Image image, Semaphore closed) { this.image = image; this.closed = closed; }

    @Override public Image getImage() { return image; }
    @Override public ImageInfo getImageInfo() { return () -> 0; }
    @Override public void close() { closed.release(); }
  }
}
