/* Stand-in for the buoy toolkit's BDialog, over a Swing JDialog. */
package buoy.widget;

import java.awt.Window;
import javax.swing.JDialog;

public class BDialog extends WindowWidget {
  public BDialog(WindowWidget parent, String title, boolean modal) {
    component = new JDialog(parent == null ? null : (Window) parent.getComponent(), title,
        modal ? JDialog.DEFAULT_MODALITY_TYPE : JDialog.ModalityType.MODELESS);
  }

  public void setTitle(String title) { ((JDialog) component).setTitle(title); }
}
