// Stand-in for CameraX (not served): the live preview use case. The stand-in camera draws nothing, so
// it only keeps the view's surface provider.
package androidx.camera.core;

public final class Preview extends UseCase {
  /** What a preview draws on; PreviewView hands one out. */
  public interface SurfaceProvider {}

  private SurfaceProvider surfaceProvider;

  private Preview() {}

  /**
   * Only stored; CameraX would request a surface from it.
   */
  public void setSurfaceProvider(SurfaceProvider provider) { surfaceProvider = provider; }

  public static final class Builder {
    public Preview build() { return new Preview(); }
  }
}
