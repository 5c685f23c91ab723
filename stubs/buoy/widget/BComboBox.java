/* Stand-in for the buoy toolkit's BComboBox, over a Swing JComboBox: a new selection sends a ValueChangedEvent. */
package buoy.widget;

import buoy.event.ValueChangedEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JComboBox;

public class BComboBox extends Widget {
  public BComboBox(Object[] contents) {
    component = new JComboBox(contents);
    ((JComboBox) component).addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispatchEvent(new ValueChangedEvent());
      }
    });
  }

  public void setContents(Object[] contents) {
    JComboBox box = (JComboBox) component;
    box.removeAllItems();
    for (int i = 0; i < contents.length; i++) box.addItem(contents[i]);
  }

  public int getSelectedIndex() { return ((JComboBox) component).getSelectedIndex(); }

  public void setSelectedIndex(int index) { ((JComboBox) component).setSelectedIndex(index); }

  public Object getSelectedValue() { return ((JComboBox) component).getSelectedItem(); }

  public void setSelectedValue(Object value) { ((JComboBox) component).setSelectedItem(value); }
}
