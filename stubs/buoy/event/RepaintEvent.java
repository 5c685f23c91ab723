/* Stand-in for the buoy toolkit's RepaintEvent: a CustomWidget is being painted. */
package buoy.event;

import buoy.widget.Widget;

import java.awt.Graphics2D;

public class RepaintEvent {
  protected Widget widget;
  protected Graphics2D graphics;

  public RepaintEvent(Widget widget, Graphics2D graphics) {
    this.widget = widget;
    this.graphics = graphics;
  }

  public Widget getWidget() { return widget; }

  public Graphics2D getGraphics() { return graphics; }
}
