/* Stand-in for the buoy toolkit's BStandardDialog: a message or a choice, through Swing's JOptionPane. */
package buoy.widget;

import javax.swing.JOptionPane;

public class BStandardDialog {
  public static final int ERROR = JOptionPane.ERROR_MESSAGE;
  public static final int WARNING = JOptionPane.WARNING_MESSAGE;
  public static final int QUESTION = JOptionPane.QUESTION_MESSAGE;

  protected String title;
  protected Object message;
  protected int type;

  public BStandardDialog(String title, Object message, int type) {
    this.title = title;
    this.message = message;
    this.type = type;
  }

  public void showMessageDialog(Widget parent) {
    JOptionPane.showMessageDialog(parent == null ? null : parent.getComponent(), message, title, type);
  }

  /** Returns the index of the chosen option, or -1 when the dialog is closed. */
  public int showOptionDialog(Widget parent, Object[] options, Object defaultVal) {
    return JOptionPane.showOptionDialog(parent == null ? null : parent.getComponent(), message,
        title, JOptionPane.DEFAULT_OPTION, type, null, options, defaultVal);
  }
}
