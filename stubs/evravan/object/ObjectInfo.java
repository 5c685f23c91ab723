/* Stand-in for the host program's ObjectInfo: an object of the scene with its placement and name. */
package evravan.object;

import evravan.math.CoordinateSystem;

public class ObjectInfo {
  public Object object;
  public CoordinateSystem coords;
  public String name;

  public ObjectInfo(Object object, CoordinateSystem coords, String name) {
    this.object = object;
    this.coords = coords;
    this.name = name;
  }
}
