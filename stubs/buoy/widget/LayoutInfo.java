/* Stand-in for the buoy toolkit's LayoutInfo: where a widget sits in its cell, as GridBag constraints. */
package buoy.widget;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

public class LayoutInfo {
  /**
   * Alignments and fills are plain GridBagConstraints ints in this stub, while buoy gives them
   * their own LayoutInfo.Alignment and LayoutInfo.FillType types.
   */
  public static final int CENTER = GridBagConstraints.CENTER;
  public static final int WEST = GridBagConstraints.WEST;
  public static final int NONE = GridBagConstraints.NONE;
  public static final int HORIZONTAL = GridBagConstraints.HORIZONTAL;
  public static final int BOTH = GridBagConstraints.BOTH;

  protected int align, fill;
  protected Insets insets;
  protected Dimension padding;

  public LayoutInfo(int align, int fill, Insets insets, Dimension padding) {
    this.align = align;
    this.fill = fill;
    this.insets = insets;
    this.padding = padding;
  }

  GridBagConstraints constraints(int col, int row, int width, int height) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = col;
    c.gridy = row;
    c.gridwidth = width;
    c.gridheight = height;
    c.anchor = align;
    c.fill = fill;
    if (insets != null) c.insets = insets;
    if (padding != null) {
      c.ipadx = padding.width;
      c.ipady = padding.height;
    }
    return c;
  }
}
