/*
 * Drives the Advanced Rendering tool end to end through HostDriver. Each test opens a host window
 * on the sample scene, fills the settings form as a user would, presses Render, waits for the
 * progress window to show done and the Immediate queue to close its file, and then reads the
 * written files from a temporary folder. The tests cover the form's lists and refusals, still
 * images in ImageIO and stream formats, movie frames, concurrent and sidebar modes, cancel,
 * premultiplied alpha, the host version check and a queue's refusal of a second job.
 */
package nik777.aoi.rendering;

import static nik777.aoi.rendering.HostDriver.*;
import static org.junit.Assert.*;

import aoi.plugin.PluginRegistry;

import evravan.Camera;
import evravan.LayoutWindow;
import evravan.ModellingApp;
import evravan.RenderListener;
import evravan.Scene;
import evravan.object.SceneCamera;
import evravan.raytracer.AdvancedRaytracer;

import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the Advanced Rendering tool, each run from the host's Tools menu. */
public class AdvancedRenderingTest {
  /**
   * A fresh folder per test; several checks count the files in it.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  LayoutWindow window;
  File dir;

  @Before
  public void openHost() throws Exception {
    dir = tmp.getRoot();
    window = HostDriver.openHost(ModellingApp.sampleScene());
  }

  @After
  public void close() throws Exception {
    closeAll();
    // The registry hands out one raytracer whose settings outlive a test, so the transparent
    // background that premultiplyReachesTheFile turns on is switched off here.
    raytracer().setConfiguration("transparentBackground", Boolean.FALSE);
  }

  static AdvancedRaytracer raytracer() {
    return (AdvancedRaytracer) PluginRegistry.getCanonical().get(AdvancedRaytracer.class).next();
  }

  /** Opens the settings, renders an 80 x 60 image named name, and waits for "done". */
  JDialog render(String name, String format, String... boxes) throws Exception {
    // Returns the progress window, found by a title that starts with the file name.
    JDialog settings = openSettings(window);
    set(settings, "Width", "80");
    set(settings, "Height", "60");
    set(settings, "Folder", dir.getPath());
    set(settings, "File name", name);
    set(settings, "Format", format);
    // Boxes are found by label anywhere in the form, including the renderer's panel, e.g.
    // Transparent Background.
    for (String box : boxes) check(settings, box);
    click(settings, "Render");
    return waitDialog(name, d -> true);
  }

  static void assertSceneColours(BufferedImage img) {
    assertEquals(80, img.getWidth());
    assertEquals(60, img.getHeight());
    // (27,30) must be mostly red and (53,30) mostly blue; the background at (2,2) must match
    // exactly, ignoring alpha.
    int red = img.getRGB(27, 30), blue = img.getRGB(53, 30);
    assertTrue(Integer.toHexString(red), (red >> 16 & 255) > 150 && (red & 255) < 60);
    assertTrue(Integer.toHexString(blue), (blue & 255) > 150 && (blue >> 16 & 255) < 60);
    assertEquals(0x334c66, img.getRGB(2, 2) & 0xffffff);
  }

  @Test
  public void toolListsQueuesRenderersAndCameras() throws Exception {
    JDialog settings = openSettings(window);
    JComboBox queues = (JComboBox) field(settings, "Queue");
    // Queues appear in iterator order, Immediate first.
    assertEquals("Immediate", queues.getItemAt(0));
    assertEquals("Background", queues.getItemAt(1));
    assertEquals("Advanced Raytracer", ((JComboBox) field(settings, "Renderer")).getItemAt(0));
    JComboBox cameras = (JComboBox) field(settings, "Camera");
    assertEquals(1, cameras.getItemCount());
    assertEquals("Camera 1", cameras.getItemAt(0));
    set(settings, "Queue", "Background");
    // Switching to Background refills the renderer list through queueChanged.
    assertEquals("Advanced Raytracer", ((JComboBox) field(settings, "Renderer")).getItemAt(0));
    click(settings, "cancel");
    waitFor("the dialog to close", () -> !settings.isShowing());
  }

  @Test
  public void toolRefusesHostsBefore22() throws Exception {
    // A 2.1 host gets an incompatibility message instead of the form; "unknown" is accepted, and
    // the finally block restores 2.4 for the other tests.
    ModellingApp.MAJOR_VERSION = "2.1";
    try {
      chooseTool(window, "Advanced Rendering");
      JDialog error = waitDialog("AdvancedRendering", d -> find(d, JOptionPane.class, p -> true) != null);
      assertTrue(String.valueOf(find(error, JOptionPane.class, p -> true).getMessage()).contains("not compatible"));
      answer("AdvancedRendering", "OK");
      // Gives a late settings dialog time to appear before checking that none did.
      Thread.sleep(300);
      assertNull(findDialog("AdvancedRendering", d -> true));
      ModellingApp.MAJOR_VERSION = "unknown";
      click(openSettings(window), "cancel");
    } finally {
      ModellingApp.MAJOR_VERSION = "2.4";
    }
  }

  @Test
  public void stillToImageFileThenDelete() throws Exception {
    JDialog progress = render("still.png", "png");
    assertNotNull(find(progress, JScrollPane.class, p -> true));
    waitDone(progress, "Immediate");
    // 80 × 60 = 4800 pixels, shown as 4k of 4k.
    assertEquals("pixels: 4k/4k ( 100% )", label(progress, "pixels: 4k/4k ( 100% )").getText());
    File file = new File(dir, "still.png");
    assertSceneColours(ImageIO.read(file));
    click(progress, "Delete");
    answer("Delete", "No");
    assertTrue(file.exists());
    click(progress, "Delete");
    JDialog confirm = waitDialog("Delete", d -> find(d, JOptionPane.class, p -> true) != null);
    // Closing the question window must count as No.
    SwingUtilities.invokeLater(() -> confirm.dispatchEvent(new WindowEvent(confirm, WindowEvent.WINDOW_CLOSING)));
    waitFor("Delete to close", () -> !confirm.isShowing());
    // Flushes the event queue so any deletion set off by the close has run before the check.
    SwingUtilities.invokeAndWait(() -> {});
    assertTrue("closing the question keeps the file", file.exists());
    click(progress, "Delete");
    answer("Delete", "Yes");
    assertFalse(file.exists());
  }

  @Test
  public void settingsRefuseBadNumberAndEmptyFileName() throws Exception {
    JDialog settings = openSettings(window);
    set(settings, "Folder", dir.getPath());
    set(settings, "fps", "x");
    // x fails to parse for fps; the error is acknowledged and the form stays open for the next
    // attempt.
    click(settings, "Render");
    answer("AdvancedRendering", "OK");
    set(settings, "fps", "30");
    set(settings, "File name", " ");
    click(settings, "Render");
    answer("AdvancedRendering", "OK");
    assertTrue(settings.isShowing());
    click(settings, "cancel");
    waitFor("the dialog to close", () -> !settings.isShowing());
    // Neither refused attempt may write a file.
    assertEquals(0, dir.list().length);
  }

  @Test
  public void gifAndTiffFilesAreWritten() throws Exception {
    for (String format : new String[] {"gif", "tiff"}) {
      waitDone(render("still." + format, format), "Immediate");
      // Closes the finished progress window before the next format.
      closeAll();
      assertSceneColours(ImageIO.read(new File(dir, "still." + format)));
    }
  }

  @Test
  public void formatsOfferArgbWritersAndStreams() {
    // The list depends on the ImageIO writers present: those that encode ARGB, one name each and
    // sorted, then the three stream formats.
    assertEquals(Arrays.asList("gif", "png", "tiff", "raw - stream", "tiff - stream", "hdr - stream"),
        RenderParams.formats());
  }

  @Test
  public void stillToStreamFormats() throws Exception {
    waitDone(render("still.raw", "raw - stream"), "Immediate");
    byte[] raw = Files.readAllBytes(new File(dir, "still.raw").toPath());
    // Raw output is three bytes per pixel with no header, 14400 bytes in all.
    assertEquals(80 * 60 * 3, raw.length);
    // Pixel (2,2) starts at byte (2 × 80 + 2) × 3 = 486, and its first byte must be 0x33, the
    // first byte of the background in assertSceneColours.
    assertEquals(0x33, raw[(2 * 80 + 2) * 3] & 255);
    closeAll();
    waitDone(render("still.tif", "tiff - stream"), "Immediate");
    assertSceneColours(ImageIO.read(new File(dir, "still.tif")));
    closeAll();
    waitDone(render("still.hdr", "hdr - stream"), "Immediate");
    byte[] hdr = Files.readAllBytes(new File(dir, "still.hdr").toPath());
    String text = new String(hdr, "ISO-8859-1");
    assertTrue(text.startsWith("#?RADIANCE\n"));
    // Pixel data begins right after the resolution line and takes four bytes per pixel, 19200 in
    // all.
    int pixels = text.indexOf("-Y 60 +X 80\n") + "-Y 60 +X 80\n".length();
    assertEquals(80 * 60 * 4, hdr.length - pixels);
    // background 0.2, 0.3, 0.4: exponent 127 (0.25 <= 0.4 < 0.5), mantissas 0.2, 0.3, 0.4 * 512
    int p = pixels + (2 * 80 + 2) * 4;
    // Pixel (2,2) sits (2 × 80 + 2) × 4 = 648 bytes into the data.
    assertArrayEquals(new int[] {102, 153, 204, 127},
        new int[] {hdr[p] & 255, hdr[p + 1] & 255, hdr[p + 2] & 255, hdr[p + 3] & 255});
  }

  @Test
  public void movieWritesNumberedFramesAveragingSubimages() throws Exception {
    JDialog settings = openSettings(window);
    set(settings, "Width", "80");
    set(settings, "Height", "60");
    set(settings, "Folder", dir.getPath());
    set(settings, "File name", "anim.png");
    set(settings, "Start", "0");
    set(settings, "End", "0.5");
    set(settings, "fps", "6");
    set(settings, "Subimages", "2");
    set(settings, "Shutter", "12");
    set(settings, "Digits", "3");
    set(settings, "First number", "7");
    // Start 0 and end 0.5 at 6 fps give three frames, numbered from 7 with three digits, so
    // anim.png becomes anim007.png to anim009.png.
    check(settings, "Movie");
    click(settings, "Render");
    waitDone(waitDialog("anim", d -> true), "Immediate");
    assertEquals(Arrays.asList("anim007.png", "anim008.png", "anim009.png"), Arrays.asList(dir.list()).stream().sorted().toList());
    BufferedImage frame = ImageIO.read(new File(dir, "anim009.png"));
    closeAll();
    waitDone(render("still.png", "png"), "Immediate");
    BufferedImage still = ImageIO.read(new File(dir, "still.png"));
    // Frame 009, averaged from two sub-images, may differ from a still by at most 2 in each colour
    // channel.
    for (int y = 0; y < 60; y++)
      for (int x = 0; x < 80; x++)
        for (int shift = 0; shift < 24; shift += 8)
          assertEquals(still.getRGB(x, y) >> shift & 255, frame.getRGB(x, y) >> shift & 255, 2);
  }

  @Test
  public void concurrentRenderUsesSceneCopyAndModelessDialog() throws Exception {
    JDialog progress = render("copy.png", "png", "Concurrent");
    // A concurrent render opens a modeless progress window.
    assertFalse(progress.isModal());
    waitDone(progress, "Immediate");
    closeAll();
    waitDone(render("plain.png", "png"), "Immediate");
    BufferedImage copy = ImageIO.read(new File(dir, "copy.png")), plain = ImageIO.read(new File(dir, "plain.png"));
    // The concurrent render must match the plain one pixel for pixel.
    for (int y = 0; y < 60; y++)
      for (int x = 0; x < 80; x++)
        assertEquals(plain.getRGB(x, y), copy.getRGB(x, y));
  }

  @Test
  public void sidebarShowsProgressInHostWindow() throws Exception {
    JDialog settings = openSettings(window);
    set(settings, "Folder", dir.getPath());
    // With Sidebar, progress goes into the host window, and no dialog titled with the default name
    // render.png appears.
    check(settings, "Sidebar");
    click(settings, "Render");
    JFrame frame = (JFrame) window.getComponent();
    waitDone(frame, "Immediate");
    assertNull(findDialog("render.png", d -> true));
    assertTrue(new File(dir, "render.png").exists());
    // Pressing done clears the side panel.
    click(frame, "done");
    waitFor("the side panel to empty", () -> label(frame, "done") == null);
  }

  @Test
  public void cancelStopsMovieAndRestoresSceneTime() throws Exception {
    Scene scene = window.getScene();
    // The scene time is set before the form opens, so the default start is 0.25, and cancelling
    // must restore it.
    scene.setTime(0.25);
    JDialog settings = openSettings(window);
    set(settings, "Folder", dir.getPath());
    set(settings, "File name", "long.png");
    set(settings, "End", "100");
    check(settings, "Movie");
    click(settings, "Render");
    JDialog progress = waitDialog("long", d -> true);
    waitFor("a frame", () -> dir.list().length >= 2);
    click(progress, "cancel");
    waitFor("the dialog to close", () -> !progress.isShowing());
    assertEquals(0.25, scene.getTime(), 0.0);
    int frames = dir.list().length;
    // A second later the count must be unchanged, so no frame is written after the cancel.
    Thread.sleep(1000);
    assertEquals(frames, dir.list().length);
    assertFalse(raytracer().isRunning());
  }

  @Test
  public void premultiplyReachesTheFile() throws Exception {
    waitDone(render("straight.png", "png", "Transparent Background"), "Immediate");
    closeAll();
    waitDone(render("premultiplied.png", "png", "Transparent Background", "Premultiply"), "Immediate");
    // Straight alpha keeps the background colour with alpha 0; premultiplied turns that pixel to 0
    // entirely, while the object pixel stays opaque.
    assertEquals(0x00334c66, ImageIO.read(new File(dir, "straight.png")).getRGB(2, 2));
    assertEquals(0, ImageIO.read(new File(dir, "premultiplied.png")).getRGB(2, 2));
    assertEquals(0xff, ImageIO.read(new File(dir, "premultiplied.png")).getRGB(27, 30) >>> 24);
  }

  @Test
  public void queueRefusesSecondJobWhileStarting() throws Exception {
    ImmediateQueue queue = queue("Immediate");
    RenderParams params = RenderParams.of(window.getScene());
    params.filePath = dir.getPath();
    params.width = 20;
    params.height = 15;
    RenderParams second = RenderParams.of(window.getScene());
    boolean[] warned = new boolean[1];
    // This renderer submits a second job while the first is starting; a helper thread waits for
    // the queueFull warning and answers OK.
    params.currentRenderer = new AdvancedRaytracer() {
      public void render(Scene scene, Camera camera, Tile region, SceneCamera cam,
          PixelOutputStream out, RenderListener listener) {
        new Thread(() -> {
          JDialog warning = waitDialog("queueFull", d -> true);
          warned[0] = true;
          click(warning, "OK");
        }).start();
        queue.submit(second, window);
        super.render(scene, camera, region, cam, out, listener);
      }
    };
    queue.submit(params, window);
    waitDone(waitDialog("render.png", d -> true), "Immediate");
    assertTrue(warned[0]);
    // The refused second job writes nothing, so one file remains.
    assertEquals(1, dir.list().length);
  }
}
