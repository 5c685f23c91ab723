/* Stand-in for the buoy toolkit's BCheckBox, over a Swing JCheckBox. */
package buoy.widget;

import javax.swing.JCheckBox;

public class BCheckBox extends Widget {
  public BCheckBox(String text, boolean state) { component = new JCheckBox(text, state); }

  public boolean getState() { return ((JCheckBox) component).isSelected(); }
}
