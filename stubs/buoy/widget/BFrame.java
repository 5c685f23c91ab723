/* Stand-in for the buoy toolkit's BFrame, over a Swing JFrame. */
package buoy.widget;

import javax.swing.JFrame;

public class BFrame extends WindowWidget {
  public BFrame(String title) { component = new JFrame(title); }

  public void setTitle(String title) { ((JFrame) component).setTitle(title); }
}
