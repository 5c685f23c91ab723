/*
 * Renders the sample scene with an AdvancedRaytracer at 80 by 60 and checks what reaches a
 * recording output stream. It looks at the header the stream reports, one call per row, selected
 * samples and the final image, for the pixel, depth and object streams, and also at the
 * configuration map and the panel. Rows serves as both output stream and listener, and render
 * waits on its latch until imageComplete arrives.
 */
package evravan.raytracer;

import static org.junit.Assert.*;

import evravan.Camera;
import evravan.ModellingApp;
import evravan.RenderListener;
import evravan.Scene;
import evravan.image.ComplexImage;
import evravan.object.ObjectInfo;
import evravan.object.SceneCamera;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nik777.aoi.rendering.PixelOutputStream;
import nik777.aoi.rendering.Tile;

import org.junit.Test;

/** The Advanced Raytracer: its sub-streams, rows and final image. */
public class AdvancedRaytracerTest {

  /** Reads the rows of one channel: each row as "y:count" and its samples. */
  static class Rows extends PixelOutputStream implements RenderListener {
    /**
     * One "y:len" entry per process call, y being the row the stream reports at that moment.
     */
    ArrayList<String> rows = new ArrayList<>();
    /**
     * A copy of each row's array, so the stored samples stay as they were at the call; for
     * float[][] only the first array is kept.
     */
    ArrayList<Object> samples = new ArrayList<>();
    ComplexImage image;
    boolean ended;
    /**
     * Released by imageComplete; render waits on it.
     */
    CountDownLatch done = new CountDownLatch(1);

    public void process(float[][] array, int start, int len) {
      rows.add(y + ":" + len);
      samples.add(array[0].clone());
    }

    public void process(float[] array, int start, int len) {
      rows.add(y + ":" + len);
      samples.add(array.clone());
    }

    public void process(int[] array, int start, int len) {
      rows.add(y + ":" + len);
      samples.add(array.clone());
    }

    public void end() {
      ended = true;
    }

    public void imageUpdated(Image image) {}

    public void statusChanged(String status) {}

    public void imageComplete(ComplexImage image) {
      this.image = image;
      done.countDown();
    }

    public void renderingCanceled() {}
  }

  /** Renders the sample scene at 80 x 60 through the camera, as RenderManager sets it up. */
  static Rows render(AdvancedRaytracer raytracer) throws Exception {
    Scene scene = ModellingApp.sampleScene();
    ObjectInfo cameraInfo = scene.getObject(0);
    SceneCamera sceneCam = (SceneCamera) cameraInfo.object;
    Camera cam = new Camera();
    cam.setSize(80, 60);
    cam.setCameraCoordinates(cameraInfo.coords.duplicate());
    // Math.PI * fov / 360 is half the field of view in radians, so the screen's half-extent at
    // this distance is 0.3; a 60 degree view gives 0.3 / tan(30°) ≈ 0.52.
    cam.setDistToScreen(0.3 / Math.tan(Math.PI * sceneCam.getFieldOfView() / 360));
    Rows rows = new Rows();
    // Rows goes in as both the output stream and the listener, with a fresh Tile as the region.
    raytracer.render(scene, cam, new Tile(), sceneCam, rows, rows);
    // Fails when the render takes over 30 seconds; afterwards the raytracer must report that it
    // has stopped.
    assertTrue(rows.done.await(30, TimeUnit.SECONDS));
    assertFalse(raytracer.isRunning());
    return rows;
  }

  @Test
  public void pixelStreamGetsHeaderRowsAndEnd() throws Exception {
    AdvancedRaytracer raytracer = new AdvancedRaytracer();
    // Only index 0 is set to 0, every other entry to -1; the render then delivers three-component
    // int rows of 80 for all 60 lines.
    raytracer.setConfiguration("streamId", new int[] {0, -1, -1, -1, -1, -1});
    Rows rows = render(raytracer);
    assertEquals(PixelOutputStream.INT, rows.getType());
    assertEquals(3, rows.getComponents());
    assertEquals(80, rows.getWidth());
    assertEquals(60, rows.getHeight());
    assertEquals(60, rows.rows.size());
    assertEquals("0:80", rows.rows.get(0));
    assertEquals("59:80", rows.rows.get(59));
    float[] red = (float[]) rows.samples.get(30);
    assertTrue(red[27] > 0.5f && red[53] < 0.2f);
    assertEquals(0.2f, red[2], 0f);
    assertTrue(rows.ended);
    assertNotNull(rows.image);
  }

  @Test
  public void streamPropertiesChooseSingleComponentStreams() throws Exception {
    AdvancedRaytracer raytracer = new AdvancedRaytracer();
    // Setting one stream property switches the output to that stream, here one float component of
    // depth.
    raytracer.setConfiguration("stream.depth", Integer.valueOf(0));
    Rows depth = render(raytracer);
    assertEquals(PixelOutputStream.FLOAT, depth.getType());
    assertEquals(1, depth.getComponents());
    float[] row = (float[]) depth.samples.get(30);
    assertEquals(9.1f, row[27], 0.2f);
    // Where no object is hit, depth reads Float.MAX_VALUE.
    assertEquals(Float.MAX_VALUE, row[2], 0f);

    // Settings persist on the raytracer, so depth is turned off again before the object stream is
    // chosen.
    raytracer.setConfiguration("stream.depth", Integer.valueOf(-1));
    raytracer.setConfiguration("stream.object", Integer.valueOf(0));
    Rows objects = render(raytracer);
    assertEquals(PixelOutputStream.INT, objects.getType());
    int[] hits = (int[]) objects.samples.get(30);
    // Object ids are -1 where nothing is hit, then 1 and 2 at the two sampled points.
    assertArrayEquals(new int[] {-1, 1, 2}, new int[] {hits[2], hits[27], hits[53]});
    assertEquals(60, objects.rows.size());
  }

  @Test
  public void configurationReportsStreamsAndPanelDisablesFilter() {
    AdvancedRaytracer raytracer = new AdvancedRaytracer();
    raytracer.setConfiguration("stream.error", Integer.valueOf(2));
    Map config = raytracer.getConfiguration();
    // stream.error lands at index 4 of streamId, with the other entries at -1.
    assertArrayEquals(new int[] {-1, -1, -1, -1, 2, -1}, (int[]) config.get("streamId"));
    assertEquals("ZBuffer", ((String[]) config.get("streamName"))[AdvancedRaytracer.STREAM_DEPTH]);
    raytracer.getConfigPanel();
    // Building the panel with the error stream on leaves the filter box disabled.
    assertFalse(raytracer.filterBox.isEnabled());
  }
}
