/* Stand-in for the host program's CoordinateSystem: an origin, a viewing (z) direction and an up direction. */
package evravan.math;

public class CoordinateSystem {
  protected double[] orig, zdir, updir;

  public CoordinateSystem(double[] orig, double[] zdir, double[] updir) {
    this.orig = (double[]) orig.clone();
    this.zdir = (double[]) zdir.clone();
    this.updir = (double[]) updir.clone();
  }

  public CoordinateSystem duplicate() { return new CoordinateSystem(orig, zdir, updir); }

  public double[] getOrigin() { return (double[]) orig.clone(); }

  public double[] getZDirection() { return (double[]) zdir.clone(); }

  public double[] getUpDirection() { return (double[]) updir.clone(); }
}
