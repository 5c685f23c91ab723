/* Stand-in for the buoy toolkit's WindowWidget: what BFrame and BDialog share, over a Swing window. */
package buoy.widget;

import java.awt.Window;
import javax.swing.RootPaneContainer;

public class WindowWidget extends Widget {
  protected Widget content;

  public void setContent(Widget content) {
    RootPaneContainer root = (RootPaneContainer) component;
    if (this.content != null) root.getContentPane().remove(this.content.getComponent());
    this.content = content;
    if (content != null) root.getContentPane().add(content.getComponent());
  }

  public void pack() { ((Window) component).pack(); }

  public void dispose() { ((Window) component).dispose(); }
}
