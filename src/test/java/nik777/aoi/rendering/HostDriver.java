/*
 * Helpers that operate the host's Swing windows the way a user does. Setup and edits run through
 * invokeAndWait, so they finish before the caller goes on. Menu choices and button clicks use
 * invokeLater, since a click may open a modal dialog that would block the caller. Callers then
 * poll with waitFor, which checks every 20 ms for up to 30 seconds, and locate windows by title
 * prefix and widgets by a depth-first search of the component tree.
 */
package nik777.aoi.rendering;

import aoi.plugin.PluginRegistry;

import evravan.LayoutWindow;
import evravan.Scene;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Iterator;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Drives the stand-in host's windows the way a user does, for the tests. */
public class HostDriver {

  public static LayoutWindow openHost(Scene scene) throws Exception {
    LayoutWindow[] window = new LayoutWindow[1];
    // The window is built and shown on the event thread; the one-element array carries it out of
    // the lambda.
    SwingUtilities.invokeAndWait(() -> {
      window[0] = new LayoutWindow(scene);
      window[0].pack();
      window[0].setVisible(true);
    });
    return window[0];
  }

  /** Chooses the tool from the window's Tools menu, as the user does, and returns at once. */
  public static void chooseTool(LayoutWindow window, String name) {
    // The Tools menu is taken to be the first menu of the bar.
    JMenu tools = ((JFrame) window.getComponent()).getJMenuBar().getMenu(0);
    for (int i = 0; i < tools.getItemCount(); i++) {
      AbstractButton item = tools.getItem(i);
      if (item.getText().equals(name)) {
        SwingUtilities.invokeLater(item::doClick);
        return;
      }
    }
    throw new AssertionError("no tool " + name);
  }

  /** Opens the render settings from the Tools menu and returns their dialog. */
  public static JDialog openSettings(LayoutWindow window) {
    chooseTool(window, "Advanced Rendering");
    // The settings form is told apart from an error message with the same title by its text field.
    return waitDialog("AdvancedRendering", d -> find(d, JTextField.class, f -> true) != null);
  }

  public static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** A showing dialog whose title starts with title. */
  public static JDialog findDialog(String title, Predicate<JDialog> test) {
    for (Window w : Window.getWindows()) {
      // Only showing dialogs count; the first match in Window.getWindows order is returned.
      if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith(title)
          && test.test((JDialog) w)) return (JDialog) w;
    }
    return null;
  }

  public static JDialog waitDialog(String title, Predicate<JDialog> test) {
    waitFor("dialog " + title, () -> findDialog(title, test) != null);
    // Looked up again after the wait, so a dialog that closed in between yields null.
    return findDialog(title, test);
  }

  public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
    // The root itself is tested first, then its children depth first, and the first match is
    // returned.
    if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
    if (root instanceof Container) {
      for (Component c : ((Container) root).getComponents()) {
        T found = find(c, type, test);
        if (found != null) return found;
      }
    }
    return null;
  }

  public static JLabel label(Component root, String text) {
    return find(root, JLabel.class, l -> text.equals(l.getText()));
  }

  /** The widget that follows the label in its form. */
  public static Component field(Container root, String label) {
    JLabel l = label(root, label);
    Component[] row = l.getParent().getComponents();
    // Relies on the form adding each widget straight after its label in the same container.
    for (int i = 0; i < row.length - 1; i++) if (row[i] == l) return row[i + 1];
    throw new AssertionError("nothing after " + label);
  }

  public static void set(Container root, String label, String text) throws Exception {
    Component c = field(root, label);
    SwingUtilities.invokeAndWait(() -> {
      // Combo boxes take the text as the item to select; any other widget must be a text field.
      if (c instanceof JComboBox) ((JComboBox) c).setSelectedItem(text);
      else ((JTextField) c).setText(text);
    });
  }

  public static void check(Container root, String text) throws Exception {
    AbstractButton box = find(root, AbstractButton.class, b -> text.equals(b.getText()));
    SwingUtilities.invokeAndWait(() -> box.setSelected(true));
  }

  /** Presses the button, as the user does, and returns at once. */
  public static void click(Container root, String text) {
    AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
    SwingUtilities.invokeLater(button::doClick);
  }

  /** Waits for the standard (message or option) dialog of that title and presses one of its buttons. */
  public static void answer(String title, String button) {
    Predicate<JDialog> standard = d -> find(d, JOptionPane.class, p -> true) != null;
    click(waitDialog(title, standard), button);
    // Also waits for the dialog to close, so a later step does not find it again.
    waitFor(title + " to close", () -> findDialog(title, standard) == null);
  }

  public static ImmediateQueue queue(String name) {
    // Searches the registered ImmediateQueues for that name.
    Iterator iter = PluginRegistry.getCanonical().get(ImmediateQueue.class);
    while (iter.hasNext()) {
      ImmediateQueue queue = (ImmediateQueue) iter.next();
      if (queue.getName().equals(name)) return queue;
    }
    throw new AssertionError("no queue " + name);
  }

  /** Waits until the window shows "done" and the queue's manager has closed its file. */
  public static void waitDone(Component root, String queue) {
    waitFor("done", () -> label(root, "done") != null);
    waitFor("the file to close", () -> queue(queue).manager.img == null);
  }

  public static void closeAll() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      // Disposes every window, the host's included, on the event thread.
      for (Window w : Window.getWindows()) w.dispose();
    });
  }
}
