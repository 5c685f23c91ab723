/*
 * Drives a still or animated render of a scene frame by frame and shows its progress in a dialog
 * or in a sidebar panel. startRender copies the job settings from RenderParams, builds the
 * progress panel, and may copy the scene through a pipe. It then joins preview, sub-sample and
 * file-encoder sinks into one PixelOutputStream and calls render for the first frame. render
 * passes this object to the renderer as its listener, and imageComplete advances the frame and
 * sub-image counters and calls render again until maxFrame is reached. complete then closes the
 * encoder and clears thread, whose non-null value marks a running render.
 */
package nik777.aoi.rendering;

import aoi.plugin.PluginRegistry;

import evravan.Camera;
import evravan.RenderListener;
import evravan.Scene;
import evravan.image.ComplexImage;
import evravan.object.ObjectInfo;
import evravan.object.SceneCamera;
import evravan.ui.Translate;
import evravan.ui.UIUtilities;

import buoy.event.RepaintEvent;
import buoy.widget.BButton;
import buoy.widget.BDialog;
import buoy.widget.BFrame;
import buoy.widget.BLabel;
import buoy.widget.BScrollPane;
import buoy.widget.BStandardDialog;
import buoy.widget.CustomWidget;
import buoy.widget.FormContainer;
import buoy.widget.LayoutInfo;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

public class RenderManager implements RenderListener {

  protected BFrame theWindow;
  protected Scene theScene, renderScene;
  protected Camera cam;
  protected ObjectInfo cameraInfo;
  /**
   * Set to the calling thread by startRender; renderingCanceled interrupts it, and complete and
   * renderingCanceled reset it to null.
   */
  protected Thread thread = null;
  protected PixelOutputStream out = null;
  protected PixelEncoderStream img = null;
  protected File ofile = null;
  protected AdvancedRenderer currentRenderer;
  protected int currentCamera = 0;

  /**
   * currFrame counts from 0 up to maxFrame; when subimages is above 1 in movie mode, each frame is
   * rendered subimages times, with subindex counting within the frame.
   */
  protected int width = 400, height = 300, fps = 30, subimages = 1, startNumber = 1, currFrame, maxFrame, preWidth = 400, preHeight = 300;
  protected double startTime = 0.0, endTime = 1.0, sceneTime;
  protected boolean preview, movie, downSample, premultiply, previewBlur, blurImmediate, concurrent, sidebar;
  protected String renderer, filePath, fileName, fileType, cachePath;

  protected BDialog panel;
  protected FormContainer content;
  protected CustomWidget canvas;
  protected BLabel status, time, total;
  protected MemoryImageSource previewSource;
  protected Image previewImg;
  protected BButton closeButton, saveButton, deleteButton;
  protected int unit, density, type, elems, comps, subindex;
  /**
   * pixel backs previewSource with preWidth * preHeight ints, and sample has the same length;
   * render resets both before each image.
   */
  protected int pixel[], sample[], padcount, bleed, shutter;
  /**
   * After startRender, each entry is a consecutive output channel number for an enabled stream or
   * -1 for a disabled one; entry 0 is the channel that every sink is added on.
   */
  protected int[] streamId;
  protected float xfrac, yfrac, downMax, blurRatio;
  protected long rendStart;

  protected static final String descr = "Art of Illusion v2.4";

  /**
   * doDelete relies on this order: option 0 confirms and option 1 is the default.
   */
  protected static final String YESNO[] = { Translate.text("Yes"),
      Translate.text("No") };

  protected final Object args[] = new Object[3];

  /**
   * Sets only the window and scene; every other setting is filled in by startRender.
   */
  public static RenderManager of(BFrame parent, Scene scene) {
    RenderManager result = new RenderManager();
    result.theWindow = parent;
    result.theScene = scene;
    return result;
  }

  public void run() {

    if (thread != null) {
      new BStandardDialog(Translate.text("rendererRunning"), Translate
          .text("Renderer is currently running"), BStandardDialog.WARNING)
          .showMessageDialog(theWindow);
      return;
    }
  }

  public void imageUpdated(Image image) {
    if (content != null) {
      if (pixel != null)
        canvas.repaint();
      updateTotal();
      updateTime();
    }
  }

  /**
   * In movie mode the "Rendering" message becomes a 1-based frame counter, for example currFrame
   * 2, subindex 0, subimages 4 and maxFrame 10 give "Rendering frame: 3.1 / 10"; other messages
   * are shown untranslated with "..." appended.
   */
  public void statusChanged(String msg) {
    if (content != null) {
      if (movie && "Rendering".equals(msg))
        if (subimages > 1) {
          status.setText(Translate.text(msg) + " " + Translate.text("frame")
              + ": " + (currFrame + 1) + "." + (subindex + 1) + " / "
              + maxFrame);
        }

        else {
          status.setText(Translate.text(msg) + " " + Translate.text("frame")
              + ": " + (currFrame + 1) + " / " + maxFrame);
        }

      else {
        status.setText(msg + "...");
      }

      updateTime();
    }
  }

  public void imageComplete(ComplexImage image) {

    if (content != null) {
      updateTime();

      if (pixel != null) {
        canvas.repaint();
      }

      updateTotal();
    }

    // With subimages 3, subindex goes 0, 1, 2 and then wraps to 0 as currFrame advances, so a
    // frame moves on only after its last sub-image.
    if (movie && subimages > 1) {
      subindex++;
      if (subindex >= subimages) {
        currFrame++;
        subindex = 0;
      }
    }

    else {
      currFrame++;
    }

    // Frames remain: render the next one, and on an I/O failure show the message and close the
    // encoder.
    if (currFrame < maxFrame) {
      try {
        render();
      }

      catch (IOException e) {
        System.out.println("RenderManager.imageComplete: " + e);
        if (content != null)
          status.setText(e.getMessage());
        complete();
        return;
      }
    }

    else if (content != null) {
      status.setText(Translate.text("done"));
      closeButton.setText(Translate.text("done"));
      if (total != null)
        total.setVisible(false);
      saveButton.setVisible(true);
      deleteButton.setVisible(true);
      complete();
    }
  }

  public void renderingCanceled() {
    if (thread != null)
      thread.interrupt();
    thread = null;
  }

  /**
   * Formats whole seconds since rendStart, for example 3725 s gives h 1, m 2, s 5 and "1:02:05";
   * under an hour only "m:ss" is shown.
   */
  public void updateTime() {
    long t = (System.currentTimeMillis() - rendStart) / 1000;
    int h = (int) t / 3600;
    int m = (int) (t % 3600) / 60;
    int s = (int) (t % 60);
    if (h > 0)
      time.setText(Translate.text("time") + ": " + h + (m < 10 ? ":0" : ":")
          + m + (s < 10 ? ":0" : ":") + s);
    else
      time.setText(Translate.text("time") + ": " + m + (s < 10 ? ":0" : ":")
          + s);
  }

  /**
   * For example, 60000 pixels of a 400 x 300 image shows "60k/120k ( 50% )"; the percentage uses
   * integer division and so rounds down.
   */
  public void updateTotal() {
    total.setText(Translate.text("pixels") + ": " + scale(out.getTotal()) + "/"
        + scale(width * height) + " ( " + (out.getTotal() * 100 / width / height)
        + "% )");
  }

  /**
   * Divides by 1000 for each step while the value is above 1000, up to four steps, and truncates
   * the result, so 2500000 gives "2M" and exactly 1000 stays "1000".
   */
  protected String scale(long num) {

    String unit = "";

    if (num > 1000) {
      unit = "k";
      num /= 1000;
    }

    if (num > 1000) {
      unit = "M";
      num /= 1000;
    }

    if (num > 1000) {
      unit = "G";
      num /= 1000;
    }

    if (num > 1000) {
      unit = "T";
      num /= 1000;
    }

    return num + unit;
  }

  /**
   * Runs on the calling thread, which then becomes the thread that renderingCanceled interrupts.
   * All fields are copied before layoutPanel because the layout reads the size, preview, sidebar,
   * concurrent and file name settings.
   */
  public void startRender(RenderParams params, BFrame parent)
      throws IOException {

    theWindow = parent;
    theScene = params.theScene;
    rendStart = System.currentTimeMillis();

    thread = Thread.currentThread();
    currentRenderer = params.currentRenderer;
    currentCamera = params.currentCamera;
    width = (int) params.width;
    height = (int) params.height;
    unit = params.unit;
    density = params.density;
    bleed = (int) params.bleed;
    movie = params.movie;
    fps = params.fps;
    subimages = params.subimages;
    startTime = params.startTime;
    endTime = params.endTime;
    shutter = params.shutter;
    blurRatio = params.blurRatio;
    padcount = params.padcount;
    startNumber = params.startNumber;
    cameraInfo = params.cameraInfo;
    preview = params.preview;
    preWidth = params.preWidth;
    preHeight = params.preHeight;
    downSample = params.downSample;
    premultiply = params.premultiply;
    previewBlur = params.previewBlur;
    downMax = params.downMax;
    concurrent = params.concurrent;
    sidebar = params.sidebar;
    filePath = params.filePath;
    fileName = params.fileName;
    fileType = params.fileType;
    streamId = params.streamId;

    try {

      layoutPanel(theWindow);
      // The dialog is modal unless rendering concurrently, and a modal setVisible blocks, so it is
      // shown from another thread to let this one go on to render.
      if (panel != null)
        new Thread() {
          public void run() {
            panel.setVisible(true);
          }
        }.start();
    }

    catch (Exception e) {
      // A layout failure is only logged, and rendering continues.
      System.out.println("RenderManager: " + e);
      e.printStackTrace(System.out);
    }

    /* When rendering concurrently, render from a copy of the Scene */
    /* made by streaming it through a pipe. */

    if (concurrent) {
      statusChanged("CopyingScene");

      // Piped streams need a writer and a reader on different threads, because the pipe buffer is
      // bounded; the writer thread serializes the scene while this thread rebuilds it with the
      // Scene stream constructor.
      PipedOutputStream pipe = new PipedOutputStream();
      final DataOutputStream copy = new DataOutputStream(pipe);
      final DataInputStream src = new DataInputStream(new PipedInputStream(pipe));

      new Thread() {
        public void run() {
          try {
            theScene.writeToStream(copy);
          }

          catch (Exception e) {
            System.out.println("write thread: " + e);
          }
        }
      }.start();

      Thread.yield();

      renderScene = new Scene(src, true);
    }

    else {
      renderScene = theScene;
    }

    cam = new Camera();
    cam.setSize(width, height);

    /* Set up the image format */
    out = new PixelOutputStream();

    // Sub-image cache files go to cachePath, which falls back to the output folder and then to the
    // current directory.
    if (cachePath == null)
      cachePath = filePath;

    if (cachePath == null)
      cachePath = ".";

    File cacheDir = new File(cachePath);

    // The sidebar forces a 180 x 135 preview, and the preview is never larger than the render; the
    // buffers are reallocated only when their size changes.
    if (preview) {
      if (sidebar) {
        preWidth = 180;
        preHeight = 135;
      }

      if (preWidth > width)
        preWidth = width;

      if (preHeight > height)
        preHeight = height;

      if (pixel == null || pixel.length != preWidth * preHeight) {
        pixel = new int[preWidth * preHeight];
        sample = new int[pixel.length];
      }

      previewSource = new MemoryImageSource(preWidth, preHeight, pixel, 0,
          preWidth);
      // Animated mode lets paintCanvas push buffer changes to the image with newPixels.
      previewSource.setAnimated(true);
      previewImg = Toolkit.getDefaultToolkit().createImage(previewSource);
    }

    /* Map each enabled stream to a consecutive channel, disabled ones to -1 */

    for (int i = 0, sub = 0; i < streamId.length; i++) {
      // For example, {1, 0, 1, 1} becomes {0, -1, 1, 2}.
      streamId[i] = (streamId[i] >= 1) ? sub++ : -1;
    }

    int pChannel = streamId[0];
    currentRenderer.setConfiguration("streamId", streamId);

    // comps is 3 with premultiply and 4 without; it sizes the sub-sample row buffer as width *
    // comps * 8.
    comps = premultiply ? 3 : 4;

    if (preview)
      out.add(new PixelViewStream(pixel, preWidth, preHeight), pChannel);

    if (movie && subimages > 1)
      out.add(new PixelSampleStream(subimages, width * comps * 8, cacheDir),
          pChannel);

    // A type ending in "- stream" picks a built-in encoder by its prefix; any other type is looked
    // up as an ImageIO format, and next() throws NoSuchElementException when no writer exists.
    if (fileType.endsWith("- stream")) {
      if (fileType.startsWith("raw")) {
        img = new PixelEncoderStream();
      }

      else if (fileType.startsWith("tiff")) {
        img = new TIFFEncoderStream();
      }

      else if (fileType.startsWith("hdr")) {
        img = new HDREncoderStream();
      }
    }

    else {
      ImageWriter iwriter = (ImageWriter) ImageIO.getImageWritersByFormatName(
          fileType).next();
      img = new ImageWriterEncoder(iwriter, width, height);
    }

    out.add(img, pChannel);

    subindex = 0;
    currFrame = 0;
    // The scene's own time is saved so that doCancel can restore it after a movie.
    sceneTime = renderScene.getTime();
    // For example, startTime 0, endTime 1 and fps 30 give 30 frames; a still gives 0, which is
    // raised to 1.
    maxFrame = movie ? (int) Math.ceil((endTime - startTime) * fps) : 0;

    if (maxFrame <= 0)
      maxFrame = 1;

    System.out.println("AdvRend.start: startTime=" + startTime + "; endTime="
        + endTime + "; maxFrame=" + maxFrame + "; subindex=" + subindex);

    xfrac = (float) preWidth / width;
    yfrac = (float) preHeight / height;

    if (!downSample)
      downMax = 1.0f;

    render();
  }

  /**
   * Sets the scene time and camera for the current frame and sub-image, opens the output file on a
   * frame's first sub-image, and starts the renderer.
   */
  protected void render() throws IOException {

    if (renderScene == null)
      return;

    String currentFile;

    RandomAccessFile cache = null;
    // The integer part is truncated before the cast: fps 30, shutter 60, currFrame 3 and subindex
    // 1 give 3*60/30 + 1 = 7, so the time is startTime + 7/60.
    renderScene.setTime(startTime + (double) (currFrame * shutter / fps + subindex)
        / shutter);
    System.out.println("RenderManager: shutter=" + shutter + "; time="
        + (startTime + (double) (currFrame * shutter / fps + subindex)
            / shutter));

    cam.setCameraCoordinates(cameraInfo.coords.duplicate());
    SceneCamera sceneCam = (SceneCamera) cameraInfo.object;
    // PI * fov / 360 is half the field of view in radians, so the distance is height/200 divided
    // by the tangent of the half-angle.
    cam.setDistToScreen(((double) height / 200)
        / Math.tan((Math.PI * sceneCam.getFieldOfView()) / 360));

    if (bleed > 0) {
      cam.setSize(width + bleed, height + bleed);
    }

    Tile region = new Tile();

    region.add(0, 0, width);
    region.add(0, height, width);

    int modx = 0;
    int mody = 0;

    if (pixel != null) {
      for (int i = 0; i < pixel.length; i++) {
        // Column and row within a 16 x 16 square of the preview.
        modx = i % preWidth % 16;
        mody = i / preWidth % 16;
        // 8 x 8 cells alternate between two dark greys, for example column 10 and row 3 gives modx
        // 10, which takes the lighter value.
        pixel[i] = modx < 8 && mody < 8 ? 0x0f0f0f : 0x1f1f1f;
        sample[i] = 0;
      }
    }

    if (movie) {
      // For example, startNumber 1, currFrame 4 and padcount 4 give "0005", so "out.png" becomes
      // "out0005.png"; a name without a dot, or with its dot first, has the number appended.
      String fnum = "00000000000000000000" + (startNumber + currFrame);
      fnum = fnum.substring(fnum.length() - padcount);
      int cut = fileName.lastIndexOf('.');
      if (cut > 0) {
        currentFile = fileName.substring(0, cut) + fnum
            + fileName.substring(cut);
      }

      else
        currentFile = fileName + fnum;
    }

    else
      currentFile = fileName;

    // Only a frame's first sub-image opens a new file; later sub-images call out.begin and write
    // into the same frame.
    if (subindex == 0) {
      ofile = new File(filePath, currentFile);
      OutputStream os = new BufferedOutputStream(new FileOutputStream(ofile));
      img.open(os, streamId[0], descr);
      // open() turns premultiply off, so the parameter is sent after it.
      if (premultiply)
        img.writeParam(streamId[0], PixelEncoderStream.PARAM_ENCODER_PREMULTIPLY, 1);
    }

    else
      out.begin();

    if (panel != null)
      panel.setTitle(currentFile);

    // Passing this as the listener is what lets imageComplete chain to the next frame.
    currentRenderer.render(renderScene, cam, region, sceneCam, out, this);
  }

  /**
   * Dropping pixel stops imageUpdated and imageComplete from repainting, and the next startRender
   * reallocates it.
   */
  protected void complete() {

    try {
      thread = null;

      if (img != null) {
        img.flush();
        img.close();
      }
    }

    catch (IOException e) {
      System.out.println("RenderManager.complete: " + e);
    }

    img = null;
    pixel = null;
  }

  /**
   * Two columns: time, status and the pixel total on the left, buttons on the right, and the
   * preview across the bottom. In sidebar mode the content goes to the preview plugin and panel
   * stays null.
   */
  private void layoutPanel(BFrame parent) {

    content = new FormContainer(new double[] { 1.0, 0.0 }, new double[] { .5,
        0.0, 0.0, .5 });
    content.setDefaultLayout(new LayoutInfo(LayoutInfo.WEST,
        LayoutInfo.HORIZONTAL, new Insets(2, 2, 2, 2), null));

    content.add(time = new BLabel(Translate.text("time") + ": 0:00   "), 0, 0);

    content.add(closeButton = Translate.button("cancel", this, "doCancel"), 1,
        0);

    content.add(saveButton = Translate.button("Copy", this, "doCopy"), 1, 1);
    content.add(deleteButton = Translate.button("Delete", this, "doDelete"), 1, 2);
    saveButton.setVisible(false);
    deleteButton.setVisible(false);
    saveButton.setEnabled(false);

    content.add(status = new BLabel(Translate.text("Connecting", "...")), 0, 1,
        2, 1);

    content.add(total = new BLabel(Translate.text("pixels") + ":    0/"
        + scale(width * height) + " (   0% )"), 0, 2, 2, 1);

    if (preview) {
      canvas = new CustomWidget();
      canvas.setPreferredSize(new Dimension(preWidth, preHeight));

      canvas.addEventLink(RepaintEvent.class, this, "paintCanvas");

      if (!sidebar) {
        BScrollPane sp = new BScrollPane(canvas);
        content.add(sp, 0, 3, 2, 1, new LayoutInfo(LayoutInfo.CENTER,
            LayoutInfo.BOTH, null, null));
      }

      else
        content.add(canvas, 0, 3, 2, 1, new LayoutInfo(LayoutInfo.CENTER,
            LayoutInfo.BOTH, null, null));
    }

    if (sidebar) {
      panel = null;
      if (canvas != null)
        canvas.setPreferredSize(new Dimension(180, 180));
      PluginRegistry.getCanonical().sendMessage("PreviewPlugin.PREVIEW",
          theWindow, content);
    }

    else {
      // The dialog is modal only when not rendering concurrently.
      panel = new BDialog(parent, fileName, !concurrent);
      panel.setContent(content);
      panel.pack();
      UIUtilities.centerWindow(panel);
    }
  }

  private void doCancel() {

    // renderScene is cleared first so that any later render call returns at once.
    Scene ts = renderScene;
    renderScene = null;
    currentRenderer.cancelRendering(ts);
    // The renderer reports nothing more, so the encoder and its file are closed here.
    complete();

    if (movie) {
      // Restores the time that startRender saved, because rendering frames moved the scene's
      // clock.
      ts.setTime(sceneTime);
    }

    if (panel != null)
      panel.dispose();
    // A null content tells the preview plugin to remove the sidebar panel.
    if (sidebar)
      PluginRegistry.getCanonical().sendMessage("PreviewPlugin.PREVIEW",
          theWindow, null);
  }

  private void doSave() {
  }

  private void doCopy() {
  }

  private void doDelete() throws IOException {

    int choice = new BStandardDialog(Translate.text("Delete"), Translate
        .text("confirmDelete")
        + " " + ofile.getName(), BStandardDialog.QUESTION).showOptionDialog(
        theWindow, YESNO, YESNO[1]);
    // Index 0 is "Yes" in YESNO; "No", or closing the dialog (-1), keeps the file.
    if (choice != 0)
      return;

    // Both buttons are then disabled so the deleted file can't be acted on again.
    ofile.delete();

    deleteButton.setEnabled(false);
    saveButton.setEnabled(false);
  }

  private void paintCanvas(RepaintEvent ev) {
    if (preview && previewImg != null) {
      // newPixels pushes the current pixel contents into previewImg before it is drawn.
      previewSource.newPixels();
      ev.getGraphics().drawImage(previewImg, 0, 0, null);
    }
  }
}
