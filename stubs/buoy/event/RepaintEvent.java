/* Stand-in for the buoy toolkit's RepaintEvent: a CustomWidget is being painted. */
package buoy.event;

import java.awt.Graphics2D;

public class RepaintEvent {
  protected Graphics2D graphics;

  public RepaintEvent(Graphics2D graphics) {
    this.graphics = graphics;
  }

  public Graphics2D getGraphics() { return graphics; }
}
