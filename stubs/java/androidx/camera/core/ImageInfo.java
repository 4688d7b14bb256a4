// Stand-in for CameraX (not served): what is known of a camera frame besides its pixels.
package androidx.camera.core;

public interface ImageInfo {
  int getRotationDegrees();
}
