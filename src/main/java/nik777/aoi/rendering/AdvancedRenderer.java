/*
 * Contract for a renderer that takes an export region and a PixelOutputStream; the STREAM_
 * constants 0 to 5 index per-stream settings such as an implementing raytracer's streamId array.
 */
package nik777.aoi.rendering;

import evravan.Camera;
import evravan.RenderListener;
import evravan.Renderer;
import evravan.Scene;
import evravan.object.SceneCamera;

public interface AdvancedRenderer extends Renderer {
  public final static int STREAM_PIXEL = 0;
  public final static int STREAM_DIFFUSE = 1;
  public final static int STREAM_SPECULAR = 2;
  public final static int STREAM_DEPTH = 3;
  public final static int STREAM_ERROR = 4;
  public final static int STREAM_OBJECT = 5;

  public void render(Scene scene, Camera camera, Tile exportRegion, SceneCamera cam,
                     PixelOutputStream out, RenderListener listener);
  public boolean isRunning();
}
