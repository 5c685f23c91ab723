/*
 * Stand-in for the host program's raytracer, the base of AdvancedRaytracer: not a rebuilt
 * raytracer, only what lets the plug-in's code run. Every object of the scene that is not a
 * camera is drawn as a shaded sphere of its colour, seen from the camera at 100 pixels a unit
 * of screen; a miss shows the scene's background, transparent with transparentBackground.
 */
package evravan.raytracer;

import evravan.Camera;
import evravan.RenderListener;
import evravan.Renderer;
import evravan.Scene;
import evravan.math.RGBColor;
import evravan.object.ObjectInfo;
import evravan.object.Sphere;

import buoy.widget.BCheckBox;
import buoy.widget.BComboBox;
import buoy.widget.FormContainer;
import buoy.widget.Widget;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.util.HashMap;
import java.util.Map;

public class Raytracer implements Renderer, Runnable {
  protected RenderListener listener;
  protected Scene theScene;
  protected Camera theCamera;
  protected double depthOfField, focalDist, time;
  protected int width, height;
  protected int pixel[];
  protected float floatImage[][], depthImage[], errorImage[];
  protected Object objectImage[];
  protected MemoryImageSource imageSource;
  protected Image img;
  protected Thread renderThread;
  protected boolean transparentBackground, generateHDR;
  protected BComboBox filterBox;
  protected BCheckBox transparentBox, hdrBox;
  /** Held by the host's raytracer for its scene tree, lights and photon maps; unused here. */
  protected Object sceneObject[], light[], rootNode, cameraNode, lightNode, envMapping, globalMap,
      causticsMap, volumeMap;

  /** What one ray found: its colour and alpha, the distance to the hit, and the object hit. */
  public static class PixelInfo {
    public float red, green, blue, alpha, depth, error;
    public Object object;
  }

  public String getName() {
    return "Raytracer";
  }

  public Widget getConfigPanel() {
    FormContainer panel = new FormContainer(1, 3);
    panel.add(filterBox = new BComboBox(new Object[] {"None", "Box", "Gaussian"}), 0, 0);
    panel.add(transparentBox = new BCheckBox("Transparent Background", transparentBackground), 0, 1);
    panel.add(hdrBox = new BCheckBox("Generate High Dynamic Range Image", generateHDR), 0, 2);
    return panel;
  }

  public boolean recordConfiguration() {
    if (transparentBox != null) transparentBackground = transparentBox.getState();
    if (hdrBox != null) generateHDR = hdrBox.getState();
    return true;
  }

  public Map getConfiguration() {
    HashMap result = new HashMap();
    result.put("transparentBackground", Boolean.valueOf(transparentBackground));
    result.put("generateHDR", Boolean.valueOf(generateHDR));
    return result;
  }

  public void setConfiguration(String property, Object value) {
    if (property.equals("transparentBackground")) transparentBackground = ((Boolean) value).booleanValue();
    else if (property.equals("generateHDR")) generateHDR = ((Boolean) value).booleanValue();
  }

  /** Stops the render of that scene: its thread leaves the row loop without finishing. */
  public void cancelRendering(Scene scene) {
    if (scene != null && scene == theScene) renderThread = null;
  }

  public void run() {
    Thread thisThread = Thread.currentThread();
    RenderListener rl = listener;
    if (rl != null) rl.statusChanged("Rendering");
    if (objectImage == null) objectImage = new Object[floatImage[0].length];
    if (img == null) img = Toolkit.getDefaultToolkit().createImage(imageSource);
    double[] orig = theCamera.getCameraCoordinates().getOrigin();
    double[] zdir = normalize(theCamera.getCameraCoordinates().getZDirection());
    double[] xdir = normalize(cross(theCamera.getCameraCoordinates().getUpDirection(), zdir));
    double[] ydir = cross(zdir, xdir);
    double dist = theCamera.getDistToScreen();
    PixelInfo pix = new PixelInfo();
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        if (renderThread != thisThread) return;
        double sx = (x + 0.5 - width / 2.0) / 100.0, sy = (height / 2.0 - y - 0.5) / 100.0;
        double[] dir = new double[3];
        for (int i = 0; i < 3; i++) dir[i] = zdir[i] * dist + xdir[i] * sx + ydir[i] * sy;
        trace(orig, normalize(dir), pix);
        recordPixel(x, y, pix);
      }
      streamRow(y);
      if (rl != null) rl.imageUpdated(img);
    }
    finish();
  }

  /** Finds the nearest sphere along the ray and shades it by the angle between ray and surface. */
  protected void trace(double[] orig, double[] dir, PixelInfo pix) {
    double nearest = Double.MAX_VALUE;
    ObjectInfo hit = null;
    for (int i = 0; i < theScene.getNumObjects(); i++) {
      ObjectInfo info = theScene.getObject(i);
      if (!(info.object instanceof Sphere)) continue;
      double r = ((Sphere) info.object).getRadius();
      double[] oc = info.coords.getOrigin();
      for (int j = 0; j < 3; j++) oc[j] = orig[j] - oc[j];
      double b = dot(oc, dir), disc = b * b - dot(oc, oc) + r * r;
      if (disc < 0) continue;
      double t = -b - Math.sqrt(disc);
      if (t <= 0) t = -b + Math.sqrt(disc);
      if (t > 0 && t < nearest) {
        nearest = t;
        hit = info;
      }
    }
    pix.object = hit;
    pix.error = 0.0f;
    if (hit == null) {
      RGBColor bg = theScene.getBackground();
      pix.red = bg.red;
      pix.green = bg.green;
      pix.blue = bg.blue;
      pix.alpha = transparentBackground ? 0.0f : 1.0f;
      pix.depth = Float.MAX_VALUE;
      return;
    }
    double[] normal = hit.coords.getOrigin();
    for (int j = 0; j < 3; j++) normal[j] = orig[j] + dir[j] * nearest - normal[j];
    float shade = (float) (0.2 + 0.8 * Math.max(0.0, -dot(normalize(normal), dir)));
    RGBColor color = ((Sphere) hit.object).getColor();
    pix.red = color.red * shade;
    pix.green = color.green * shade;
    pix.blue = color.blue * shade;
    pix.alpha = 1.0f;
    pix.depth = (float) nearest;
  }

  /** Stores the pixel in floatImage (r, g, b, alpha) and, where they exist, the depth, error and object buffers. */
  protected void recordPixel(int x, int y, PixelInfo pix) {
    int i = y * width + x;
    floatImage[0][i] = pix.red;
    floatImage[1][i] = pix.green;
    floatImage[2][i] = pix.blue;
    floatImage[3][i] = pix.alpha;
    if (depthImage != null) depthImage[i] = pix.depth;
    if (errorImage != null) errorImage[i] = pix.error;
    if (objectImage != null) objectImage[i] = pix.object;
  }

  /** Called after each row is recorded. */
  protected void streamRow(int y) {
  }

  protected void finish() {
    RenderListener rl = listener;
    listener = null;
    renderThread = null;
    theScene = null;
    if (rl != null) rl.imageComplete(null);
  }

  private static double dot(double[] a, double[] b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }

  private static double[] cross(double[] a, double[] b) {
    return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
  }

  private static double[] normalize(double[] v) {
    double len = Math.sqrt(dot(v, v));
    return new double[] {v[0] / len, v[1] / len, v[2] / len};
  }
}
