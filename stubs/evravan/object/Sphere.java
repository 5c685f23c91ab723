/* Stand-in for the host program's scene objects: a sphere of one colour, all that the stand-in raytracer draws. */
package evravan.object;

import evravan.math.RGBColor;

public class Sphere {
  protected double radius;
  protected RGBColor color;

  public Sphere(double radius, RGBColor color) {
    this.radius = radius;
    this.color = color;
  }

  public double getRadius() { return radius; }

  public RGBColor getColor() { return color; }
}
