/* Stand-in for the buoy toolkit's BTextField, over a Swing JTextField. */
package buoy.widget;

import javax.swing.JTextField;

public class BTextField extends Widget {
  public BTextField(String text, int columns) { component = new JTextField(text, columns); }

  public String getText() { return ((JTextField) component).getText(); }

  public void setText(String text) { ((JTextField) component).setText(text); }
}
