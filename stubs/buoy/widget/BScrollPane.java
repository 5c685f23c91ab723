/* Stand-in for the buoy toolkit's BScrollPane, over a Swing JScrollPane. */
package buoy.widget;

import javax.swing.JScrollPane;

public class BScrollPane extends Widget {
  public BScrollPane(Widget content) { component = new JScrollPane(content.getComponent()); }
}
