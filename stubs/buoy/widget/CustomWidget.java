/* Stand-in for the buoy toolkit's CustomWidget: a Swing panel that sends a RepaintEvent each time it paints. */
package buoy.widget;

import buoy.event.RepaintEvent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import javax.swing.JPanel;

public class CustomWidget extends Widget {
  public CustomWidget() {
    component = new JPanel() {
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        CustomWidget.this.dispatchEvent(new RepaintEvent((Graphics2D) g));
      }
    };
  }

  public void setPreferredSize(Dimension size) { ((JPanel) component).setPreferredSize(size); }
}
