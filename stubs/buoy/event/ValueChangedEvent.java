/* Stand-in for the buoy toolkit's ValueChangedEvent: a choice changed its selection. */
package buoy.event;

import buoy.widget.Widget;

public class ValueChangedEvent {
  protected Widget widget;

  public ValueChangedEvent(Widget widget) { this.widget = widget; }

  public Widget getWidget() { return widget; }
}
