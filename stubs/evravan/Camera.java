/* Stand-in for the host program's Camera: image size, screen distance and placement. */
package evravan;

import evravan.math.CoordinateSystem;

import java.awt.Dimension;

public class Camera {
  protected Dimension size = new Dimension(400, 300);
  protected double distToScreen = 20.0;
  protected CoordinateSystem coords =
      new CoordinateSystem(new double[] {0, 0, 0}, new double[] {0, 0, 1}, new double[] {0, 1, 0});

  public void setSize(int width, int height) { size = new Dimension(width, height); }

  public Dimension getSize() { return new Dimension(size); }

  public double getDistToScreen() { return distToScreen; }

  public void setDistToScreen(double dist) { distToScreen = dist; }

  public CoordinateSystem getCameraCoordinates() { return coords; }

  public void setCameraCoordinates(CoordinateSystem coords) { this.coords = coords; }
}
