/* Stand-in for the buoy toolkit's BLabel, over a Swing JLabel. */
package buoy.widget;

import javax.swing.JLabel;

public class BLabel extends Widget {
  public BLabel(String text) { component = new JLabel(text); }

  public void setText(String text) { ((JLabel) component).setText(text); }
}
