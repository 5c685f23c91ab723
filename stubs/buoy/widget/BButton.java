/* Stand-in for the buoy toolkit's BButton, over a Swing JButton: a press sends a CommandEvent. */
package buoy.widget;

import buoy.event.CommandEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JButton;

public class BButton extends Widget {
  public BButton(String text) {
    component = new JButton(text);
    ((JButton) component).addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispatchEvent(new CommandEvent());
      }
    });
  }

  public void setText(String text) { ((JButton) component).setText(text); }
}
