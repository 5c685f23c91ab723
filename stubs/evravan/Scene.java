/*
 * Stand-in for the host program's Scene: the time, a background colour and a list of objects
 * (cameras and spheres), written to and read back from a stream.
 */
package evravan;

import evravan.math.CoordinateSystem;
import evravan.math.RGBColor;
import evravan.object.ObjectInfo;
import evravan.object.SceneCamera;
import evravan.object.Sphere;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Scene {
  protected ArrayList objects = new ArrayList();
  protected double time;
  protected RGBColor background = new RGBColor(0.2f, 0.3f, 0.4f);

  public Scene() {
  }

  /** Reads a scene that writeToStream wrote. */
  public Scene(DataInputStream in, boolean fullScene) throws IOException {
    time = in.readDouble();
    background = readColor(in);
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      String name = in.readUTF();
      double[][] v = new double[3][3];
      for (int j = 0; j < 9; j++) v[j / 3][j % 3] = in.readDouble();
      Object obj;
      if (in.readByte() == 0)
        obj = new SceneCamera(in.readDouble(), in.readDouble(), in.readDouble());
      else
        obj = new Sphere(in.readDouble(), readColor(in));
      objects.add(new ObjectInfo(obj, new CoordinateSystem(v[0], v[1], v[2]), name));
    }
  }

  public void writeToStream(DataOutputStream out) throws IOException {
    out.writeDouble(time);
    writeColor(out, background);
    out.writeInt(objects.size());
    for (int i = 0; i < objects.size(); i++) {
      ObjectInfo info = (ObjectInfo) objects.get(i);
      out.writeUTF(info.name);
      double[][] v = {info.coords.getOrigin(), info.coords.getZDirection(), info.coords.getUpDirection()};
      for (int j = 0; j < 9; j++) out.writeDouble(v[j / 3][j % 3]);
      if (info.object instanceof SceneCamera) {
        SceneCamera cam = (SceneCamera) info.object;
        out.writeByte(0);
        out.writeDouble(cam.getFieldOfView());
        out.writeDouble(cam.getDepthOfField());
        out.writeDouble(cam.getFocalDistance());
      } else {
        Sphere sphere = (Sphere) info.object;
        out.writeByte(1);
        out.writeDouble(sphere.getRadius());
        writeColor(out, sphere.getColor());
      }
    }
    out.flush();
  }

  private static RGBColor readColor(DataInputStream in) throws IOException {
    return new RGBColor(in.readFloat(), in.readFloat(), in.readFloat());
  }

  private static void writeColor(DataOutputStream out, RGBColor color) throws IOException {
    out.writeFloat(color.red);
    out.writeFloat(color.green);
    out.writeFloat(color.blue);
  }

  public void addObject(ObjectInfo info) { objects.add(info); }

  public int getNumObjects() { return objects.size(); }

  public ObjectInfo getObject(int i) { return (ObjectInfo) objects.get(i); }

  public double getTime() { return time; }

  public void setTime(double time) { this.time = time; }

  public RGBColor getBackground() { return background; }
}
