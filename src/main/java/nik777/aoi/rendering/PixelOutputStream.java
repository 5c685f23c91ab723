/*
 * Pixel data and frame parameters pass down a singly linked chain of streams, where `out` is the
 * next link and `channel` selects which calls a link handles itself. Each `writeParam` and `write`
 * call is forwarded down the chain first and is then processed locally only when its `chan`
 * argument equals this link's channel. A caller must run `begin()`, then send `PARAM_MAX`
 * parameter calls; the call that reaches that count runs `init()` once and allows writing. Each
 * local write hands data to a `process` overload, and `advance()` then moves x, y, total and
 * count, calling `complete()` when count is used up. `close`, `flush`, `begin` and `end` also
 * travel the whole chain.
 */
package nik777.aoi.rendering;

import java.io.IOException;

public class PixelOutputStream {
  // Pixel types
  public static final int BYTE = 1;       // 1 byte ints
  public static final int SHORT = 2;      // 2 byte ints
  public static final int INT = 3;        // 4 byte ints
  public static final int FLOAT = 4;      // 4 byte floats
  public static final int LONG = 5;       // 8 byte ints
  public static final int DOUBLE = 6;     // 8 byte floats

  public static final byte PARAM_NONE = -1;   // Dummy parameter, for easy checking of invalid params
  public static final byte PARAM_TYPE = 0;    // ID of stream type being passed (INT, FLOAT, DOUBLE)
  public static final byte PARAM_COMPS = 1;   // Number of components per sample
  public static final byte PARAM_WIDTH = 2;   // Width of frame
  public static final byte PARAM_HEIGHT = 3;  // Height of frame
  public static final byte PARAM_X = 4;       // Current X position in frame
  public static final byte PARAM_Y = 5;       // Current Y position in frame
  public static final byte PARAM_COUNT = 6;   // Number of pixels remaining in this write
  /**
   * Also the number of `processParam` calls that must arrive before writes are accepted.
   */
  public static final byte PARAM_MAX = 7;     // Number of parameters per stream

  // Class variables
  protected PixelOutputStream out = null;         // Output stream
  /**
   * Compared with the `chan` argument of every param and write call to decide whether this link
   * processes the data or only forwards it.
   */
  protected int channel;                          // Stream channel
  protected int type;                             // Data type (see above)
  protected int comps;                            // Number of components per sample
  protected int x, y;                             // Current position
  protected int width, height;                    // Bounds
  protected int ofx;                              // Offset
  /**
   * Counts `processParam` calls rather than distinct ids, so sending the same id twice counts
   * twice.
   */
  protected int args = 0;                         // Number of arguments received
  protected long count, total;                    // Pixel count remaining in write, pixels written
  /**
   * Set to width*height only once both are positive, and reset to 0 by `begin()`.
   */
  protected long area;                              // Total area
  protected boolean initialised = false;          // If initialised (writing allowed)

  /**
   * Divisors that scale byte and short samples to the 0..1 range in `process(Object,...)`.
   */
  protected final static int maxByte = 0xff;
  protected final static int maxShort = 0x7fff;


  /**
   * Attach a PixelOutputStream to this stream
   * There is only ever one single output
   */
  public PixelOutputStream open(PixelOutputStream os, int chan) {
    // Closing first flushes and closes any existing downstream chain and resets the frame
    // parameters, so a stream is never linked to two chains. Returning `os` lets the caller keep
    // configuring the new link.
    close();
    out = os;
    channel = chan;
    return os;
  }

  /**
   * Close and deallocate all resources
   */
  public void close() {
    // A flush failure is only printed, so the downstream close and the reset below still happen.
    try {
      flush();
    } catch (IOException ioe) { System.out.println("PixelOutputStream.close: "+ioe); }

    if (out != null) out.close();

    out = null;

    // -1 marks each frame parameter as unset; `processParam` stores a value only while its field
    // is negative.
    height = width = comps = type = -1;
  }

  /**
   * Flushes only when the channel matches, but always forwards, so every link on that channel
   * flushes. No links are detached.
   */
  public void close(int chan) {
    if (chan == channel) try {
      flush();
    } catch (IOException ioe) { System.out.println("PixelOutputStream.close: "+ioe); }

    if (out != null) out.close(chan);
  }

  /**
   * Append to the end of the output chain
   */
  public void add(PixelOutputStream os, int chan) {
    // Recurses to the tail. `open()` then runs `close()` on the tail, which, having no link, only
    // resets its type, comps, width and height to -1.
    if (out==null) open(os,chan);
    else out.add(os,chan);
  }

  /**
   * Returns the new head of the chain that starts here. For chain A->B->C, `A.remove(B)` makes A
   * link to C, detaches B and returns A. `A.remove(A)` detaches A and returns B.
   */
  public PixelOutputStream remove(PixelOutputStream os) {
    if (os==this) {
      PixelOutputStream head = out;
      out = null;
      return head;
    } else if (out==os) {
      PixelOutputStream removed = out;
      out = removed.out;
      removed.out = null;
    } else if (out!=null) out.remove(os);

    return this;
  }

  /**
   * Unlinks each link whose channel is `chan` and returns the new head. Tracing
   * A(1)->B(2)->C(2)->D(1) with `remove(2)`: B is spliced out here, the recursive call on C
   * returns D, and A ends up linked to D.
   */
  public PixelOutputStream remove(int chan) {
    if (out!=null && out.channel==chan) {
      PixelOutputStream removed = out;
      out = removed.out;
      removed.out = null;
    }

    // Handles the rest of the chain, including a run of matching links, because the returned head
    // may already skip some.
    if (out!=null) out = out.remove(chan);

    // When this link matches, it detaches itself and its successor becomes the head.
    if (channel==chan) {
      PixelOutputStream head = out;
      out = null;
      return head;
    }
    return this;
  }

  /**
   * Open for writing
   */
  public void begin() throws IOException {
    // Reset state
    initialised = false;
    // Also clears `initialised`, so the next `PARAM_MAX` params run `init()` again.
    x = y = args = 0;
    area = total = 0;
    height = width = comps = type = -1;

    if (out != null) out.begin();
  }

  /**
   * Close for writing
   */
  public void end() throws IOException {
    // With args at 0 every write throws until parameters are sent again. `initialised` is left
    // set.
    args = 0;
    if (out != null) out.end();
  }

  /**
   * Record currently loaded block as complete
   * This does not call end() !
   */
  public void complete() throws IOException {
    // Keeps the four frame params (ids 0 to 3) counted as received, so three more param calls,
    // normally X, Y and COUNT for the next block, bring args back to `PARAM_MAX`.
    args = PARAM_X-PARAM_TYPE;
    count = 0;           // This should already be 0
  }

  /**
   * Go to given position
   */
  public void setPos(long pos) throws IOException {
    // Moves by the difference from pixels already written, which may be negative. With total 10
    // and pos 4, `advance(-6)` lowers total and x by 6 and raises count by 6.
    if (pos < 0) pos = 0;
    advance(pos - total);
  }

  /**
   * Flush to disk / display etc
   */
  public void flush() throws IOException {
    if (out != null) out.flush();
  }

  /**
   * Accessors for state / info
   */
  public PixelOutputStream getOutput() { return out; }
  public int getType() { return type; }
  public int getComponents() { return comps; }
  public int getWidth() { return width; }
  public int getHeight() { return height; }
  public int getX() { return x; }
  public int getY() { return y; }
  public long getTotal() { return total; }
  /**
   * True once at least one param arrives after `begin()` or `complete()`.
   */
  public boolean isStarted() { return (out!=null && args>0); }
  public boolean isReady() { return (out!=null && args>=PARAM_MAX); }
  /**
   * Just after `begin()`, area and total are both 0, so this reports full until width and height
   * are set.
   */
  public boolean isFull() { return total>=area; };

  /**
   * Send for immediate processing
   */
  public void writeParam(int chan, byte param, long v) throws IOException {
    // Downstream links see the param before this one, and every link on the matching channel
    // processes it.
    if (out != null) out.writeParam(chan, param, v);
    if (chan==channel) processParam(param, v);
  }


  public void write(int chan, int p) throws IOException {
    // The readiness check runs before the channel test, so every link must have its own params
    // complete even for data on other channels. Single-pixel writes do not check count.
    if (!initialised || args < PARAM_MAX) throw new RuntimeException("PixelOutputStream.write: Stream params incomplete: "+args);

    if (out!=null) out.write(chan, p);

    if (chan != channel) return;

    process(p);
    advance(1);
  }

  public void write(int chan, long p) throws IOException {
    if (!initialised || args < PARAM_MAX) throw new RuntimeException("PixelOutputStream.write: Stream params incomplete: "+args);

    if (out!=null) out.write(chan, p);

    if (chan != channel) return;

    process(p);
    advance(1);
  }

  public void write(int chan, float[] p) throws IOException {
    if (!initialised || args < PARAM_MAX) throw new RuntimeException("PixelOutputStream.write: Stream params incomplete: "+args);

    if (out!=null) out.write(chan, p);

    if (chan != channel) return;

    process(p);
    advance(1);
  }

  public void write(int chan, double[] p) throws IOException {
    if (!initialised || args < PARAM_MAX) throw new RuntimeException("PixelOutputStream.write: Stream params incomplete: "+args);

    if (out!=null) out.write(chan, p);

    if (chan != channel) return;

    process(p);
    advance(1);
  }

  public void write(int chan, float a, float r, float g, float b) throws IOException {
    if (!initialised || args < PARAM_MAX) throw new RuntimeException("PixelOutputStream.write: Stream params incomplete: "+args);

    if (out!=null) out.write(chan, a, r, g, b);

    if (chan != channel) return;

    process(a, r, g, b);
    advance(1);
  }

  public void write(int chan, double a, double r, double g, double b) throws IOException {
    if (!initialised || args < PARAM_MAX) throw new RuntimeException("PixelOutputStream.write: Stream params incomplete: "+args);

    if (out!=null) out.write(chan, a, r, g, b);

    if (chan != channel) return;

    process(a, r, g, b);
    advance(1);
  }

  public void write(int chan, int[] array, int start, int len) throws IOException {
    if (!initialised || args < PARAM_MAX) throw new RuntimeException("PixelOutputStream.write: Stream params incomplete: "+args);
    // Clips len to the array end. With length 10, start 8 and len 5, len becomes 2. The result may
    // not exceed the pixels left in the block.
    if (start + len > array.length) len = array.length - start;
    if (len > count) throw new RuntimeException("PixelOutputStream.write: data overflow: " + (len-count));

    if (out!=null) out.write(chan, array, start, len);

    if (chan != channel) return;

    process(array, start, len);
    advance(len);
  }

  public void write(int chan, float[] array, int start, int len) throws IOException {
    if (!initialised || args < PARAM_MAX) throw new RuntimeException("PixelOutputStream.write: Stream params incomplete: "+args);
    if (start + len > array.length) len = array.length - start;
    if (len > count) throw new RuntimeException("PixelOutputStream.write: data overflow: " + (len-count));

    if (out!=null) out.write(chan, array, start, len);

    if (chan != channel) return;

    process(array, start, len);
    advance(len);
  }

  public void write(int chan, double[] array, int start, int len) throws IOException {
    if (!initialised || args < PARAM_MAX) throw new RuntimeException("PixelOutputStream.write: Stream params incomplete: "+args);
    if (start + len > array.length) len = array.length - start;
    if (len > count) throw new RuntimeException("PixelOutputStream.write: data overflow: " + (len-count));

    if (out!=null) out.write(chan, array, start, len);

    if (chan != channel) return;

    process(array, start, len);
    advance(len);
  }

  public void write(int chan, float[][] array, int start, int len) throws IOException {
    if (!initialised || args < PARAM_MAX) throw new RuntimeException("PixelOutputStream.write: Stream params incomplete: "+args);
    // Planar data is indexed as array[component][pixel], so at least `comps` planes are needed,
    // and all planes are assumed as long as plane 0.
    if (array.length < comps) throw new RuntimeException("PixelOutputStream.write: too few components: "+array.length);
    if (start + len > array[0].length) len = array[0].length - start;
    // Planar blocks are bounded by the row, not by count. With width 100 and x 90, len 20
    // overflows by 10.
    if (x + len > width) throw new RuntimeException("PixelOutputStream.write: data overflow: " + ((x+len)-width));

    if (out!=null) out.write(chan, array, start, len);

    if (chan != channel) return;

    process(array, start, len);
    advance(len);
  }

  public void write(int chan, double[][] array, int start, int len) throws IOException {
    if (!initialised || args < PARAM_MAX) throw new RuntimeException("PixelOutputStream.write: Stream params incomplete: "+args);
    if (array.length < comps) throw new RuntimeException("PixelOutputStream.write: too few components: "+array.length);
    if (start + len > array[0].length) len = array[0].length - start;
    if (x + len > width) throw new RuntimeException("PixelOutputStream.write: data overflow: " + ((x+len)-width));

    if (out!=null) out.write(chan, array, start, len);

    if (chan != channel) return;

    process(array, start, len);
    advance(len);
  }

  /**
   * Generic write of above functions
   */
  public void write(int chan, Object array, int start, int len) throws IOException {
    if (!initialised || args < PARAM_MAX) throw new RuntimeException("PixelOutputStream.write: Stream params incomplete: "+args);

    int arrayLen = 0;
    int arrayComps = 1;

    // Uses reflection to find the element type. For a 2D array, `compType` is the type of its
    // inner elements.
    Class arrayType = array.getClass().getComponentType();
    Class compType;
    if (arrayType.isArray()) compType = arrayType.getComponentType();
    else compType = arrayType;

    if (compType == int.class) {
      // Each int or long element counts as 4 components. Any element type not listed leaves
      // arrayLen 0 and arrayComps 1.
      arrayComps = 4;
      arrayLen = ((int[])array).length;
    } else if (compType == float.class) {
      if (arrayType.isArray()) {
        // For 2D float or double arrays, the outer length is the component count and the inner
        // length the pixel count.
        arrayLen = ((float[][])array)[0].length;
        arrayComps = ((float[][])array).length;
      } else {
        arrayComps = 1;
        arrayLen = ((float[])array).length;
      }
    } else if (compType == long.class) {
      arrayComps = 4;
      arrayLen = ((long[])array).length;
    } else if (compType == double.class) {
      if (arrayType.isArray()) {
        arrayLen = ((double[][])array)[0].length;
        arrayComps = ((double[][])array).length;
      } else {
        arrayComps = 1;
        arrayLen = ((double[])array).length;
      }
    } else if (compType == byte.class) {
      // Byte and short data are taken only in planar 2D form.
      arrayLen = ((byte[][])array)[0].length;
      arrayComps = ((byte[][])array).length;

    } else if (compType == short.class) {
      arrayLen = ((short[][])array)[0].length;
      arrayComps = ((short[][])array).length;
    }

    if (arrayComps < comps) throw new RuntimeException("PixelOutputStream.write: too few components: "+arrayComps);

    if (start + len > arrayLen) len = arrayLen - start;
    if (x + len > width) throw new RuntimeException("PixelOutputStream.write: data overflow: " + ((x+len)-width));

    if (out!=null) out.write(chan, array, start, len);

    if (chan != channel) return;

    process(array, start, len);
    advance(len);
  }

  public void write(int chan, PagedArray array) throws IOException {
    if (!initialised || args < PARAM_MAX) throw new RuntimeException("PixelOutputStream.write: Stream params incomplete: "+args);

    if (out!=null) out.write(chan, array);

    if (chan != channel) return;

    process(array);
    // Takes the whole remaining block at once. It uses count rather than the array's size, since
    // single pixels cannot be read out. With width 100 and count 250, total grows by 250 and y by
    // 2.
    total += count;
    y += (int)(count / width);          // Skip blocks
    count = 0;                          // Clear flag
    // x is put on the last column, and `complete()` then expects new position params.
    x = width-1;                        // Can't read individual pixels
    complete();
  }


  /**
   * Subclass functions
   * init() is called once all stream parameters have been received
   */
  protected void init() throws IOException {}


  /**
   * Set stream parameter data, similar to above write(...) functions
   */
  public void processParam(byte param, long v) throws IOException {
    // Ids at or above `PARAM_MAX` are ignored and not counted. Negative ids such as `PARAM_NONE`
    // fall through to the default branch and still count toward args.
    if (param >= PARAM_MAX) return;

    switch (param) {
    case PARAM_TYPE:
      // Frame params keep the first value received after `begin()`. Before init a different later
      // value is silently ignored; after init it throws, while the same value is accepted.
      if (initialised && v != type) throw new RuntimeException("PixelOutputStream.writeParam: Stream already initialised");
      if (type < 0) type = (int)v;
      break;
    case PARAM_COMPS:
      if (initialised && v != comps) throw new RuntimeException("PixelOutputStream.writeParam: Stream already initialised");
      if (comps < 0) comps = (int)v;
      break;
    case PARAM_WIDTH:
      if (initialised && v != width) throw new RuntimeException("PixelOutputStream.writeParam: Stream already initialised");
      if (width < 0) width = (int)v;
      // Whichever of width and height arrives second computes area, so their order does not
      // matter.
      if (height > 0) area = (width * height);
      break;
    case PARAM_HEIGHT:
      if (initialised && v != height) throw new RuntimeException("PixelOutputStream.writeParam: Stream already initialised");
      if (height < 0) height = (int)v;
      if (width > 0) area = (width * height);
      break;
    case PARAM_X:
      // Position and count are overwritten on every call, which is how each block sets its start
      // and size.
      x = (int)v;
      break;
    case PARAM_Y:
      y = (int)v;
      break;
    case PARAM_COUNT:
      count = v;
      break;
    default:
      break;
    }

    // `init()` runs before `initialised` is set, so it sees all frame params. If it throws, the
    // stream stays uninitialised.
    if (++args>=PARAM_MAX && ! initialised) {
      init();
      initialised = true;
    }
  }

  /**
   * Process data, must be overridden
   */
  public void process(int p) throws IOException {
    // The base overloads only require a downstream link, so a link at the end of the chain must
    // override each `process` variant it receives, or its writes throw.
    if (out == null) throw new RuntimeException("PixelOutputStream.process: Output Stream is null");
  }
  public void process(long p) throws IOException {
    if (out == null) throw new RuntimeException("PixelOutputStream.process: Output Stream is null");
  }
  public void process(float[] p) throws IOException {
    if (out == null) throw new RuntimeException("PixelOutputStream.process: Output Stream is null");
  }
  public void process(double[] p) throws IOException {
    if (out == null) throw new RuntimeException("PixelOutputStream.process: Output Stream is null");
  }
  public void process(float a, float r, float g, float b) throws IOException {
    if (out == null) throw new RuntimeException("PixelOutputStream.process: Output Stream is null");
  }
  public void process(double a, double r, double g, double b) throws IOException {
    if (out == null) throw new RuntimeException("PixelOutputStream.process: Output Stream is null");
  }
  public void process(int[] array, int start, int len) throws IOException {
    if (out == null) throw new RuntimeException("PixelOutputStream.process: Output Stream is null");
  }
  public void process(long[] array, int start, int len) throws IOException {
    if (out == null) throw new RuntimeException("PixelOutputStream.process: Output Stream is null");
  }
  public void process(float[] array, int start, int len) throws IOException {
    if (out == null) throw new RuntimeException("PixelOutputStream.process: Output Stream is null");
  }
  public void process(double[] array, int start, int len) throws IOException {
    if (out == null) throw new RuntimeException("PixelOutputStream.process: Output Stream is null");
  }
  public void process(float[][] array, int start, int len) throws IOException {
    if (out == null) throw new RuntimeException("PixelOutputStream.process: Output Stream is null");
  }
  public void process(double[][] array, int start, int len) throws IOException {
    if (out == null) throw new RuntimeException("PixelOutputStream.process: Output Stream is null");
  }
  public void process(Object array, int start, int len) throws IOException {
    int i,max;

    // `max` is the exclusive end index for the byte and short loops.
    max = start + len;

    Class arrayType = array.getClass().getComponentType();
    Class compType;
    if (arrayType.isArray()) compType = arrayType.getComponentType();
    else compType = arrayType;

    // Dispatches to the typed overload, so a subclass can override just the typed versions.
    if (compType == int.class) {
      process((int[])array, start, len);
    } else if (compType == float.class) {
      if (arrayType.isArray()) process(((float[][])array), start, len);
      else process(((float[])array), start, len);
    } else if (compType == long.class) {
      process(((long[])array), start, len);
    } else if (compType == double.class) {
      if (arrayType.isArray()) process(((double[][])array), start, len);
      else process(((double[])array), start, len);
    } else if (compType == byte.class) {
      byte[][] bry = (byte[][]) array;
      for (i=start; i<max; i++) {
        // Byte and short planes are ordered r, g, b, a: plane 3 is passed first as alpha. Bytes are
        // unsigned, and both are scaled to the 0..1 of the float overload.
        process((bry[3][i]&maxByte)/(float)maxByte,(bry[0][i]&maxByte)/(float)maxByte,(bry[1][i]&maxByte)/(float)maxByte,(bry[2][i]&maxByte)/(float)maxByte);
      }
    } else if (compType == short.class) {
      short[][] sry = (short[][]) array;
      for (i=start; i<max; i++) {
        // Shorts are not masked, so negative samples give negative values after scaling by 0x7fff.
        process(sry[3][i]/(float)maxShort,sry[0][i]/(float)maxShort,sry[1][i]/(float)maxShort,sry[2][i]/(float)maxShort);
      }
    }
  }
  public void process(PagedArray array) throws IOException {
    if (out == null) throw new RuntimeException("PixelOutputStream.process: Output Stream is null");
  }

  /**
   * Advance to next position, wrapping into following rows,
   * and complete() the block once the remaining count is used up
   */
  protected void advance(long len) throws IOException {
    // Row wrap example: with width 100, x 95 and len 10, x becomes 105, then y grows by 1 and x
    // becomes 5.
    total += len;                     // Advance position
    count -= len;
    x += (int)(len);
    if (x >= width) {
      y += (int)(x/width);
      x %= width;
    }
    // A block finishes when count drops to zero or below.
    if (count <= 0) complete();
  }
}
