// Stand-in for CameraX (not served): which of the phone's cameras to use. The stand-in camera is the back one.
package androidx.camera.core;

public final class CameraSelector {
  /**
   * No lens facing here, unlike CameraX.
   */
  public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

  private CameraSelector() {}
}
