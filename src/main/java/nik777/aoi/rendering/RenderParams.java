/*
 * Holds the settings of one render job and edits them in a form. of() fills defaults from a scene
 * and from the queues of every registered QueueManager. showDialog() builds a modal form from the
 * current values, and its Render button runs doRender, which parses the fields back into this
 * object and sets submitted before closing the form. Once the modal call returns, showDialog hands
 * this object to the chosen queue. Choice events keep queue, currentRenderer and the renderer's
 * own panel in step while the form is open; the widget fields exist only after showDialog builds
 * them, and showDialog needs queue to be set.
 */
package nik777.aoi.rendering;

import aoi.plugin.PluginRegistry;

import evravan.Renderer;
import evravan.Scene;
import evravan.object.ObjectInfo;
import evravan.object.SceneCamera;
import evravan.ui.Translate;
import evravan.ui.UIUtilities;

import buoy.event.ValueChangedEvent;
import buoy.widget.BCheckBox;
import buoy.widget.BComboBox;
import buoy.widget.BDialog;
import buoy.widget.BFrame;
import buoy.widget.BLabel;
import buoy.widget.BStandardDialog;
import buoy.widget.BTextField;
import buoy.widget.FormContainer;
import buoy.widget.LayoutInfo;
import buoy.widget.Widget;

import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;

import nik777.task.QueueManager;

/**
 * The settings of one render job: working defaults for a scene from of(), changed in the dialog
 * of showDialog(), which submits the job to the chosen queue; RenderManager.startRender reads
 * them.
 */
public class RenderParams {

  protected Scene theScene;
  /**
   * The renderer the job will use; null when the chosen queue lists no renderers, and replaced
   * whenever the renderer choice changes.
   */
  protected AdvancedRenderer currentRenderer;
  /**
   * Index into cameras; it preselects the camera choice and doRender rewrites it, so reopening the
   * form keeps the last choice.
   */
  protected int currentCamera = 0;
  /**
   * Stays null when the scene holds no camera object.
   */
  protected ObjectInfo cameraInfo;
  /**
   * The form shows width and height cut to whole numbers, e.g. 400.0 as 400, but parses them back
   * as doubles.
   */
  protected double width = 400, height = 300, bleed = 0;
  protected int unit, density;
  protected boolean movie = false;
  protected int fps = 30, subimages = 1, shutter = 30, padcount = 4, startNumber = 1;
  protected double startTime, endTime;
  protected float blurRatio, downMax = 1.0f;
  protected boolean preview = true, downSample, premultiply, previewBlur, concurrent, sidebar;
  protected int preWidth = 400, preHeight = 300;
  /**
   * fileType must equal an entry of formats() for the format choice to preselect it; the default
   * png is one.
   */
  protected String filePath, fileName = "render.png", fileType = "png";
  /** One entry per AdvancedRenderer.STREAM_* stream; entries >= 1 are enabled. */
  protected int[] streamId;

  /**
   * ObjectInfo of each scene object whose object is a SceneCamera, in scene order; positions match
   * the camera choice.
   */
  protected ArrayList cameras = new ArrayList();
  /**
   * Queues of all registered QueueManagers in iterator order; positions match the queue choice.
   */
  protected ArrayList queues = new ArrayList();
  protected RenderQueue queue;

  /**
   * Null until showDialog builds it, which rendererChanged checks before repacking.
   */
  protected BDialog dialog;
  protected FormContainer content;
  protected BComboBox queueChoice, rendererChoice, cameraChoice, formatChoice;
  protected BTextField widthField, heightField, pathField, nameField, startField, endField,
      fpsField, subimagesField, shutterField, digitsField, firstField;
  protected BCheckBox movieBox, previewBox, sidebarBox, concurrentBox, premultiplyBox;
  protected Widget configPanel;
  /**
   * The form row reserved for the renderer's panel, between the check boxes and the buttons.
   */
  protected int configRow;
  /**
   * Set only by doRender once every input passes; showDialog reads it after the modal dialog
   * closes.
   */
  protected boolean submitted;

  protected static final String STREAM_FORMATS[] = { "raw - stream", "tiff - stream",
      "hdr - stream" };

  /**
   * Settings for the scene: its first camera, the first queue of the registered QueueManagers and
   * that queue's first renderer, a still of one second from the scene's time, into a png file in
   * the current folder, with the pixel stream alone.
   */
  public static RenderParams of(Scene scene) {
    RenderParams result = new RenderParams();
    result.theScene = scene;
    // Only the first camera found becomes the default.
    for (int i = 0; i < scene.getNumObjects(); i++) {
      if (scene.getObject(i).object instanceof SceneCamera)
        result.cameras.add(scene.getObject(i));
    }
    if (result.cameras.size() > 0)
      result.cameraInfo = (ObjectInfo) result.cameras.get(0);
    result.startTime = scene.getTime();
    // The default range is one second from the scene's time, e.g. 0.25 to 1.25.
    result.endTime = result.startTime + 1.0;
    // The absolute path of an empty file name is the working directory.
    result.filePath = new File("").getAbsolutePath();
    // A slot for each stream index up to STREAM_OBJECT; all start at 0, which is off, and only the
    // pixel stream is switched on.
    result.streamId = new int[AdvancedRenderer.STREAM_OBJECT + 1];
    result.streamId[AdvancedRenderer.STREAM_PIXEL] = 1;

    Iterator iter = PluginRegistry.getCanonical().get(QueueManager.class);
    while (iter.hasNext())
      result.queues.addAll(((QueueManager) iter.next()).getQueues());
    // With no queue registered, queue and currentRenderer stay null.
    if (result.queues.size() > 0)
      result.setQueue((RenderQueue) result.queues.get(0));
    return result;
  }

  /**
   * Makes the queue current and takes its first renderer, or null for an empty list; the cast
   * needs every renderer of a queue to be an AdvancedRenderer.
   */
  protected void setQueue(RenderQueue queue) {
    this.queue = queue;
    ArrayList renderers = queue.getRenderers();
    currentRenderer = renderers.size() > 0 ? (AdvancedRenderer) renderers.get(0) : null;
  }

  /**
   * The ImageIO formats whose writer can encode the ARGB image that ImageWriterEncoder builds, one
   * name each (the longest), then the stream formats.
   */
  public static ArrayList formats() {
    ImageTypeSpecifier argb = ImageTypeSpecifier
        .createFromBufferedImageType(BufferedImage.TYPE_INT_ARGB);
    // Keyed by the writer provider's class, so the aliases of one writer collapse into a single
    // entry.
    HashMap names = new HashMap();
    String[] formats = ImageIO.getWriterFormatNames();
    for (int i = 0; i < formats.length; i++) {
      String name = formats[i].toLowerCase();
      ImageWriterSpi spi = ((ImageWriter) ImageIO.getImageWritersByFormatName(name).next())
          .getOriginatingProvider();
      String known = (String) names.get(spi.getClass());
      // A writer counts only if it can encode the ARGB type; among its names the longer replaces
      // the shorter, and an equal-length later name keeps the earlier.
      if (spi.canEncodeImage(argb) && (known == null || known.length() < name.length()))
        names.put(spi.getClass(), name);
    }
    // The TreeSet sorts the names and drops any repeated across providers, giving e.g. gif, png,
    // tiff.
    ArrayList result = new ArrayList(new TreeSet(names.values()));
    for (int i = 0; i < STREAM_FORMATS.length; i++)
      result.add(STREAM_FORMATS[i]);
    return result;
  }

  /**
   * Shows the settings in a modal dialog. Render takes them and submits the job to the chosen
   * queue once the dialog has closed; cancel renders nothing.
   */
  public void showDialog(BFrame parent) {
    // Two columns, labels taking no spare width and fields taking all of it; 24 rows cover the 22
    // used here.
    content = new FormContainer(new double[] { 0.0, 1.0 }, new double[24]);
    content.setDefaultLayout(new LayoutInfo(LayoutInfo.WEST,
        LayoutInfo.HORIZONTAL, new Insets(2, 2, 2, 2), null));
    int row = 0;

    queueChoice = new BComboBox(names(queues));
    // Buoy calls queueChanged by name when the choice changes; rendererChanged is linked the same
    // way below.
    queueChoice.addEventLink(ValueChangedEvent.class, this, "queueChanged");
    addRow(row++, "Queue", queueChoice);
    // Needs queue set, as of() leaves it when at least one queue exists.
    rendererChoice = new BComboBox(names(queue.getRenderers()));
    rendererChoice.addEventLink(ValueChangedEvent.class, this, "rendererChanged");
    addRow(row++, "Renderer", rendererChoice);
    addRow(row++, "Camera", cameraChoice = new BComboBox(names(cameras)));
    cameraChoice.setSelectedIndex(currentCamera);
    addRow(row++, "Width", widthField = new BTextField(Integer.toString((int) width), 8));
    addRow(row++, "Height", heightField = new BTextField(Integer.toString((int) height), 8));
    addRow(row++, "Folder", pathField = new BTextField(filePath, 24));
    addRow(row++, "File name", nameField = new BTextField(fileName, 24));
    addRow(row++, "Format", formatChoice = new BComboBox(formats().toArray()));
    formatChoice.setSelectedValue(fileType);
    content.add(movieBox = new BCheckBox(Translate.text("Movie"), movie), 1, row++);
    addRow(row++, "Start", startField = new BTextField(Double.toString(startTime), 8));
    addRow(row++, "End", endField = new BTextField(Double.toString(endTime), 8));
    addRow(row++, "fps", fpsField = new BTextField(Integer.toString(fps), 8));
    addRow(row++, "Subimages", subimagesField = new BTextField(Integer.toString(subimages), 8));
    addRow(row++, "Shutter", shutterField = new BTextField(Integer.toString(shutter), 8));
    addRow(row++, "Digits", digitsField = new BTextField(Integer.toString(padcount), 8));
    addRow(row++, "First number", firstField = new BTextField(Integer.toString(startNumber), 8));
    content.add(previewBox = new BCheckBox(Translate.text("Preview"), preview), 1, row++);
    content.add(sidebarBox = new BCheckBox(Translate.text("Sidebar"), sidebar), 1, row++);
    content.add(concurrentBox = new BCheckBox(Translate.text("Concurrent"), concurrent), 1, row++);
    content.add(premultiplyBox = new BCheckBox(Translate.text("Premultiply"), premultiply), 1, row++);

    // Reserves a row for the renderer's panel and moves the buttons below it.
    configRow = row++;
    // Fills the panel row for the preselected renderer; on the first call dialog is still null, so
    // the packing waits until the dialog is built.
    rendererChanged();
    FormContainer buttons = new FormContainer(2, 1);
    buttons.add(Translate.button("Render", this, "doRender"), 0, 0);
    buttons.add(Translate.button("cancel", this, "doCancel"), 1, 0);
    content.add(buttons, 0, row, 2, 1, new LayoutInfo(LayoutInfo.CENTER,
        LayoutInfo.NONE, null, null));

    // Modal, so setVisible blocks until doRender or doCancel disposes the dialog.
    dialog = new BDialog(parent, Translate.text("AdvancedRendering"), true);
    dialog.setContent(content);
    dialog.pack();
    UIUtilities.centerWindow(dialog);
    // Cleared before showing, so a cancel after an earlier render submits nothing.
    submitted = false;
    dialog.setVisible(true);
    // Runs only after the dialog has closed and passes this object as the job's settings.
    if (submitted)
      queue.submit(this, parent);
  }

  private void addRow(int row, String label, Widget widget) {
    content.add(new BLabel(Translate.text(label)), 0, row);
    content.add(widget, 1, row);
  }

  /** The names of queues, renderers or camera objects, for a choice. */
  private static Object[] names(ArrayList list) {
    // Queues and renderers give their names; any other item is cast to ObjectInfo, so other types
    // fail.
    Object[] result = new Object[list.size()];
    for (int i = 0; i < result.length; i++) {
      Object item = list.get(i);
      if (item instanceof RenderQueue)
        result[i] = ((RenderQueue) item).getName();
      else if (item instanceof Renderer)
        result[i] = ((Renderer) item).getName();
      else
        result[i] = ((ObjectInfo) item).name;
    }
    return result;
  }

  private void queueChanged() {
    // setQueue resets currentRenderer to the new queue's first renderer; the renderer choice is
    // then refilled with that queue's names.
    setQueue((RenderQueue) queues.get(queueChoice.getSelectedIndex()));
    rendererChoice.setContents(names(queue.getRenderers()));
  }

  /** Shows the panel of the chosen renderer. */
  private void rendererChanged() {
    int index = rendererChoice.getSelectedIndex();
    // An empty renderer choice gives -1, and the panel then stays as it was.
    if (index < 0)
      return;
    currentRenderer = (AdvancedRenderer) queue.getRenderers().get(index);
    // Removing the old panel keeps a single panel in configRow.
    if (configPanel != null)
      content.remove(configPanel);
    configPanel = currentRenderer.getConfigPanel();
    content.add(configPanel, 0, configRow, 2, 1);
    if (dialog != null)
      dialog.pack();
  }

  private void doRender() {
    // Fields are parsed in order and stored as they go, so a bad value leaves the earlier ones
    // changed: with fps set to x, width, height, start and end already hold their new numbers
    // while fps keeps its old one, and the form stays open.
    try {
      width = Double.parseDouble(widthField.getText().trim());
      height = Double.parseDouble(heightField.getText().trim());
      startTime = Double.parseDouble(startField.getText().trim());
      endTime = Double.parseDouble(endField.getText().trim());
      fps = Integer.parseInt(fpsField.getText().trim());
      subimages = Integer.parseInt(subimagesField.getText().trim());
      shutter = Integer.parseInt(shutterField.getText().trim());
      padcount = Integer.parseInt(digitsField.getText().trim());
      startNumber = Integer.parseInt(firstField.getText().trim());
    } catch (NumberFormatException e) {
      new BStandardDialog(Translate.text("AdvancedRendering"), Translate.text(
          "invalidNumber", e.getMessage()), BStandardDialog.ERROR).showMessageDialog(dialog);
      return;
    }
    fileName = nameField.getText().trim();
    // A name of only spaces trims to empty and is refused, leaving the form open.
    if (fileName.length() == 0) {
      new BStandardDialog(Translate.text("AdvancedRendering"), Translate
          .text("fileNameEmpty"), BStandardDialog.ERROR).showMessageDialog(dialog);
      return;
    }
    filePath = pathField.getText().trim();
    fileType = (String) formatChoice.getSelectedValue();
    currentCamera = cameraChoice.getSelectedIndex();
    cameraInfo = (ObjectInfo) cameras.get(currentCamera);
    movie = movieBox.getState();
    preview = previewBox.getState();
    sidebar = sidebarBox.getState();
    concurrent = concurrentBox.getState();
    premultiply = premultiplyBox.getState();
    // The renderer records its own panel's settings; when it refuses, the form stays open and
    // nothing is submitted, though the values above are already stored.
    if (!currentRenderer.recordConfiguration())
      return;
    submitted = true;
    // Disposing ends the modal setVisible in showDialog, which then submits the job.
    dialog.dispose();
  }

  private void doCancel() {
    // Closes without setting submitted, so showDialog submits nothing.
    dialog.dispose();
  }
}
