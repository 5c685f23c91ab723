package nik777.aoi.rendering;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A region stored as rows of (x, y, length), kept sorted by y. Between two stored rows, the span
 * start and length are interpolated linearly. left, bottom, width and height hold the bounding
 * box.
 */
public class Tile {

  /**
   * Bounding box of the tile
   */
  protected float left, bottom, width, height;

  /**
   * The vector of {x,y,length)
   */
  protected float[][] bounds = null;

  /**
   * The number of rows in the vector
   */
  protected int count;

  protected static final int ORIGX = 0;
  protected static final int ORIGY = 1;
  protected static final int LENGTH = 2;

  public Tile() {
    clear();
  }

  /**
   * The bounds arrays are kept for reuse; count alone marks them empty.
   */
  public void clear() {
    height = 0.0f;
    width = 0.0f;
    this.bottom = 0.0f;
    this.left = 0.0f;
    count = 0;
  }

  public boolean isEmpty() {
    return bounds == null || count == 0;
  }

  public void add(float x, float y, float l) {

    // Starts with room for 8 rows and grows by half: 8, 12, 18.
    if(bounds == null) bounds = new float[3][8];
    int size = bounds[ORIGX].length;
    if(count >= size) {
      float[][] old = bounds;

      bounds = new float[3][(int)(size * 1.5)];
      System.arraycopy(old[ORIGX], 0, bounds[ORIGX], 0, size);
      System.arraycopy(old[ORIGY], 0, bounds[ORIGY], 0, size);
      System.arraycopy(old[LENGTH], 0, bounds[LENGTH], 0, size);
    }

    // A y that is not above the last row is inserted in place, so the rows stay sorted for lookup.
    // A larger y is appended.
    if(count != 0 && !(y > bounds[ORIGY][count - 1])) {
      // insert in order of y
      float[] yvec = bounds[ORIGY];
      int pos = lookup(y, yvec, count - 1);
      System.arraycopy(bounds[ORIGX], pos, bounds[ORIGX], pos + 1, count - pos);
      System.arraycopy(bounds[ORIGY], pos, bounds[ORIGY], pos + 1, count - pos);
      System.arraycopy(bounds[LENGTH], pos, bounds[LENGTH], pos + 1, count - pos);
      bounds[ORIGX][pos] = x;
      bounds[ORIGY][pos] = y;
      bounds[LENGTH][pos] = l;
      if(pos == 0) {
        bottom = y;
        height = yvec[count] - y;
      }

    } else {
      bounds[ORIGX][count] = x;
      bounds[ORIGY][count] = y;
      bounds[LENGTH][count] = l;
      // The first row starts the box; an appended row stretches it up to its y from the bottom.
      if(count == 0) { left = x; bottom = y; }
      height = y - bottom;
    }
    count++;
    // Widen the box so it covers x through x + l.
    if(x < left) { width += left - x; left = x; }
    if(x + l > left + width) width = x + l - left;
  }

  /**
   * Tests the bounding box first, then the span at row y. Example: with rows (10, 0, 20) and (20,
   * 10, 20), y = 5 gives factor 0.5, a start of 15 and a length of 20, so x in [15, 35] is inside.
   */
  public boolean contains(float x, float y) {
    if(x < left ||
       y < bottom ||
       x > left + width ||
       y > bottom + height)
      return false;

    // linear interpolation
    float[] yvec = bounds[ORIGY];
    int pos = lookup(y, yvec, count - 1);
    if(yvec[pos] == y) {
      float bx = bounds[ORIGX][pos];
      return x >= bx &&
             x <= bx + bounds[LENGTH][pos];
    } else {
      // lookup returns the first row at or above y. An inexact match never gives pos 0, so pos - 1
      // is the row just below.
      float factor = interpolate(y, yvec[pos - 1], yvec[pos]);
      float bx = bounds[ORIGX][pos - 1];
      float ibx = bx + (bounds[ORIGX][pos] - bx) * factor;
      if(x < ibx) return false;
      float bl = bounds[LENGTH][pos - 1];
      float ibl = bl + (bounds[LENGTH][pos] - bl) * factor;
      return x <= ibx + ibl;
    }
  }

  public boolean contains(Point p) {
    return contains(p.x, p.y);
  }
  
  /**
   * The origin is the top-left corner, so y is bottom + height.
   */
  public void getOrigin(Point pnt) { 
   // Adding 0.4 and then truncating rounds up only from a fraction of 0.6: 2.6 gives 3, 2.5 gives
   // 2.
   pnt.x = (int) (left + 0.4f);
   pnt.y = (int) ((bottom + height) + 0.4f);
  }

  public void getBounds(Rectangle rect) { 
   rect.x = (int) (left + 0.4f);
   rect.y = (int) ((bottom + height) + 0.4f);
   // A width and height of -1 flag a tile with no rows.
   rect.width = (int) ((count > 0 ? width + 0.4f : -1));
   rect.height = (int) ((count > 0 ? height + 0.4f : -1));
   
  }

  public float top() {
    return bottom + height;
  }
  public float bottom() {
    return bottom;
  }
  public float left() {
    return left;
  }
  public float right() {
    return left + width;
  }
  public float width() {
    return width;
  }
  public float height() {
    return height;
  }
  /**
   * Gets the start and end of data on the given row
   * @param result the vector to place the results in
   * @param start the position to place the values in (starts @ 0)
   * @param row the row to interpolate at
   */
  protected void get(float[] result, int start, float row) {
    // Two slots are written, so start may be at most result.length - 2.
    if(start > result.length - 2) {
      throw new ArrayIndexOutOfBoundsException("index "+ start +
              " > "+ (result.length - 2));
    }
    float[] yvec = bounds[ORIGY];
    int pos = lookup(row, yvec, count - 1);
    if(yvec[pos] == row) {
      float bx = bounds[ORIGX][pos];
      result[start] = bx;
      result[start + 1] = bx + bounds[LENGTH][pos];
    } else {
      float factor = interpolate(row, yvec[pos - 1], yvec[pos]);
      float bx = bounds[ORIGX][pos - 1];
      float ibx = bx + (bounds[ORIGX][pos] - bx) * factor;
      result[start] = ibx;
      float bl = bounds[LENGTH][pos - 1];
      float ibl = bl + (bounds[LENGTH][pos] - bl) * factor;
      result[start + 1] = ibx + ibl;
    }
  }

  /**
   * Gets the start and end of data on the given row.
   * result[start] will be the rounded position of the first pixel belonging
   * to this tile on that row.<br>
   * result[start + 1] will be the rounded end position on that row.
   * <p>
   * @param result the vector to place the results in
   * @param start the position to place the values in
   * @param row the row to interpolate at
   */
  public void get(int[] result, int start, int row) {
    if(start > result.length - 2) {
      throw new ArrayIndexOutOfBoundsException("index "+ start +
              " > "+ (result.length - 2));
    }
    float[] yvec = bounds[ORIGY];
    int pos = lookup(row, yvec, count - 1);
    if(yvec[pos] == row) {
      float bx = bounds[ORIGX][pos];
      result[start] = (int)(bx + 0.4f);
      result[start + 1] = (int)(bx + bounds[LENGTH][pos] + 0.4f);
    } else {
      float factor = interpolate(row, yvec[pos - 1], yvec[pos]);
      float bx = bounds[ORIGX][pos - 1];
      float ibx = bx + (bounds[ORIGX][pos] - bx) * factor;
      result[start] = (int)(ibx + 0.4f);
      float bl = bounds[LENGTH][pos - 1];
      float ibl = bl + (bounds[LENGTH][pos] - bl) * factor;
      result[start + 1] = (int)(ibx + ibl + 0.4f);
    }
  }

  /**
   * reads the data from the stream.
   */
  public void read(DataInputStream in) throws IOException {
    // Reads triples until a negative x, so a stored x must not be negative or the list ends early.
    // Rows go through add, so they are sorted again on the way in.
    clear();
    for(;;) {
      float x = in.readFloat();
      if(x < 0) break;
      float y = in.readFloat();
      float l = in.readFloat();
      add(x, y, l);
    }
  }

  /**
   * writes the data to the stream.
   */
  public void write(DataOutputStream out) throws IOException {
    float[] xvec = bounds[ORIGX],
        yvec = bounds[ORIGY],
        lvec = bounds[LENGTH];
    for(int x = 0; x < count; x++) {
      out.writeFloat(xvec[x]);
      out.writeFloat(yvec[x]);
      out.writeFloat(lvec[x]);
    }
    // Terminator for read(): any negative x ends the list.
    out.writeFloat(-1.0f);
  }

  /**
   * Search to locate one of the bounding pairs.
   * @param value the value to lookup
   * @param vec the vector to lookup in
   * @param max the upper bound in the data vector
   */
  protected static int lookup(float value, float[] vec, int max) {
    // Returns the lowest index in vec[0..max] whose entry is >= value. Values outside
    // vec[0]..vec[max] throw.
    if(value < vec[0] || value > vec[max]) {
      throw new ArrayIndexOutOfBoundsException("Tile.lookup: "+ value +
        " is outside "+ vec[0] + ", "+ vec[max]);
    }
    // A value above vec[max - 1] can only match vec[max].
    if(!(max > 0 && value > vec[max - 1])) {
      for(int i = 0;;) { // linear search
        if(i > max) {
          throw new ArrayIndexOutOfBoundsException("Tile.lookup: "+ value +
                  " > "+ vec[max]);
        }
        float e = vec[i];
        if(e >= value) {
          if(i != 0 && !(value > vec[i - 1])) return i - 1;
          else return i;
        }
        // Stepping by two halves the comparisons. The vec[i - 1] check above catches a hit on the
        // skipped entry.
        i += 2;
      }
    } else {
      return max;
    }
  }

  /**
   * Interpolates between two points
   * @param value the value to interpolate at
   * @param below is the below value
   * @param above is the above value
   */
  protected static float interpolate(float value, float below, float above) {
    // Fraction of the way from below to above: 5 between 0 and 10 gives 0.5. Callers in this class
    // pass below < value < above, so the divisor is never zero.
    return (value - below) / (above - below);
  }
}
