/*
 * Stand-in for the host program's main window: the scene it shows, a Tools menu with an item
 * for each registered ModellingTool, and a side panel.
 */
package evravan;

import aoi.plugin.PluginRegistry;

import buoy.widget.BFrame;
import buoy.widget.Widget;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class LayoutWindow extends BFrame {
  protected Scene theScene;
  protected JPanel sidePanel = new JPanel(new BorderLayout());

  public LayoutWindow(Scene scene) {
    super("Scene");
    theScene = scene;
    JFrame frame = (JFrame) component;
    JMenuBar bar = new JMenuBar();
    JMenu tools = new JMenu("Tools");
    Iterator iter = PluginRegistry.getCanonical().get(ModellingTool.class);
    while (iter.hasNext()) {
      final ModellingTool tool = (ModellingTool) iter.next();
      JMenuItem item = new JMenuItem(tool.getName());
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          tool.commandSelected(LayoutWindow.this);
        }
      });
      tools.add(item);
    }
    bar.add(tools);
    frame.setJMenuBar(bar);
    JLabel view = new JLabel(scene.getNumObjects() + " objects", JLabel.CENTER);
    view.setPreferredSize(new Dimension(400, 300));
    frame.getContentPane().add(view, BorderLayout.CENTER);
    sidePanel.setPreferredSize(new Dimension(200, 300));
    frame.getContentPane().add(sidePanel, BorderLayout.EAST);
  }

  public Scene getScene() { return theScene; }

  public void setSidePanel(Widget widget) {
    sidePanel.removeAll();
    if (widget != null) sidePanel.add(widget.getComponent());
    sidePanel.revalidate();
    sidePanel.repaint();
  }
}
