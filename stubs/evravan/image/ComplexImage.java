/* Stand-in for the host program's ComplexImage: a rendered image and the float components that go with it. */
package evravan.image;

import java.awt.Image;
import java.util.HashMap;

public class ComplexImage {
  protected Image image;
  protected HashMap components = new HashMap();

  public ComplexImage(Image image) { this.image = image; }

  public void setComponentValues(int component, float[] values) {
    components.put(new Integer(component), values);
  }
}
