// Stand-in for CameraX (not served): the use case that hands camera frames to an analyzer on its
// executor. ProcessCameraProvider's stand-in camera sends the frames.
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
  /** Frames arrive one at a time: the next only after the last one is closed. */
  public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

  public interface Analyzer {
    void analyze(ImageProxy image);
  }

  private Executor executor;
  private Analyzer analyzer;

  private ImageAnalysis() {}

  public void setAnalyzer(Executor executor, Analyzer analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  public Executor getExecutor() { return executor; }

  public Analyzer getAnalyzer() { return analyzer; }

  public static final class Builder {
    /**
     * The strategy is ignored here, unlike CameraX; the pacing of frames comes from
     * ProcessCameraProvider.
     */
    public Builder setBackpressureStrategy(int strategy) { return this; }

    public ImageAnalysis build() { return new ImageAnalysis(); }
  }
}
