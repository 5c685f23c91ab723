/* Stand-in for the host program's SceneCamera: a camera object of the scene. */
package evravan.object;

public class SceneCamera {
  protected double fov, depthOfField, focalDist;

  public SceneCamera(double fov, double depthOfField, double focalDist) {
    this.fov = fov;
    this.depthOfField = depthOfField;
    this.focalDist = focalDist;
  }

  public double getFieldOfView() { return fov; }

  public double getDepthOfField() { return depthOfField; }

  public double getFocalDistance() { return focalDist; }
}
