/* Stand-in for the buoy toolkit's FormContainer: a grid of weighted columns and rows, over a Swing GridBagLayout. */
package buoy.widget;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import javax.swing.JPanel;

public class FormContainer extends Widget {
  protected double[] colWeight, rowWeight;
  protected LayoutInfo defaultLayout = new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.NONE, null, null);

  public FormContainer(double[] colWeight, double[] rowWeight) {
    this.colWeight = colWeight;
    this.rowWeight = rowWeight;
    component = new JPanel(new GridBagLayout());
  }

  public FormContainer(int cols, int rows) {
    this(new double[cols], new double[rows]);
  }

  public void setDefaultLayout(LayoutInfo layout) { defaultLayout = layout; }

  public void add(Widget widget, int col, int row) { add(widget, col, row, 1, 1, null); }

  public void add(Widget widget, int col, int row, LayoutInfo layout) {
    add(widget, col, row, 1, 1, layout);
  }

  public void add(Widget widget, int col, int row, int width, int height) {
    add(widget, col, row, width, height, null);
  }

  public void add(Widget widget, int col, int row, int width, int height, LayoutInfo layout) {
    GridBagConstraints c = (layout == null ? defaultLayout : layout).constraints(col, row, width, height);
    c.weightx = col < colWeight.length ? colWeight[col] : 0.0;
    c.weighty = row < rowWeight.length ? rowWeight[row] : 0.0;
    ((JPanel) component).add(widget.getComponent(), c);
    component.revalidate();
  }

  public void remove(Widget widget) {
    ((JPanel) component).remove(widget.getComponent());
    component.revalidate();
  }
}
