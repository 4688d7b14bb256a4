// Stand-in for CameraX's PreviewView (not served): a plain view whose surface provider a Preview takes.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.camera.core.Preview;

/**
 * CameraX's PreviewView extends FrameLayout rather than View.
 */
public class PreviewView extends View {
  private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};

  public PreviewView(Context context, AttributeSet attrs) { super(context, attrs); }

  public Preview.SurfaceProvider getSurfaceProvider() { return surfaceProvider; }
}
