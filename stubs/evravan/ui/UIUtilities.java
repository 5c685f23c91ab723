/* Stand-in for the host program's UIUtilities. */
package evravan.ui;

import buoy.widget.Widget;

import java.awt.Window;

public class UIUtilities {
  public static void centerWindow(Widget window) {
    ((Window) window.getComponent()).setLocationRelativeTo(null);
  }
}
