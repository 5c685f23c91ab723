/*
 * Stand-in for the host program: registers the plug-in, builds a small scene (a camera and
 * two coloured spheres) and opens a LayoutWindow on it.
 */
package evravan;

import aoi.plugin.PluginRegistry;

import evravan.math.CoordinateSystem;
import evravan.math.RGBColor;
import evravan.object.ObjectInfo;
import evravan.object.SceneCamera;
import evravan.object.Sphere;

import javax.swing.JFrame;

public class ModellingApp {
  public static String MAJOR_VERSION = "2.4";

  public static void main(String[] args) {
    PluginRegistry.getCanonical();
    LayoutWindow window = new LayoutWindow(sampleScene());
    ((JFrame) window.getComponent()).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    window.pack();
    window.setVisible(true);
  }

  /** A camera at z -10 looking along z, with a red and a blue sphere of radius 1 beside the axis. */
  public static Scene sampleScene() {
    double[] up = {0, 1, 0}, ahead = {0, 0, 1};
    Scene scene = new Scene();
    scene.addObject(new ObjectInfo(new SceneCamera(30.0, 0.0, 10.0),
        new CoordinateSystem(new double[] {0, 0, -10}, ahead, up), "Camera 1"));
    scene.addObject(new ObjectInfo(new Sphere(1.0, new RGBColor(0.9f, 0.1f, 0.1f)),
        new CoordinateSystem(new double[] {-1.2, 0, 0}, ahead, up), "Red Sphere"));
    scene.addObject(new ObjectInfo(new Sphere(1.0, new RGBColor(0.1f, 0.2f, 0.9f)),
        new CoordinateSystem(new double[] {1.2, 0, 0}, ahead, up), "Blue Sphere"));
    return scene;
  }
}
