/* Stand-in for the buoy toolkit's CommandEvent: a button was pressed. */
package buoy.event;

import buoy.widget.Widget;

public class CommandEvent {
  protected Widget widget;

  public CommandEvent(Widget widget) { this.widget = widget; }

  public Widget getWidget() { return widget; }
}
