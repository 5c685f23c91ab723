package nik777.pipeline;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File stream with no size preallocation.
 */
public class ScalableCache {

  /**
   * One page buffer over the backing file. ptr is the file offset of page[0], and first, last,
   * next and max are indices into the page. Multi-byte values are big-endian.
   */
  protected byte[] page = null;
  /**
   * Data length
   */
  protected long size = 0;
  /**
   * Stream pointer (pointer to the beginning of the page)
   */
  protected long ptr = 0;
  /**
   * The beginning of contiguous dirty data
   */
  protected int first;
  /**
   * The end of contiguous dirty data
   */
  protected int last;
  /**
   * The next position
   */
  protected int next;
  /**
   * The end of valid data
   */
  protected int max;
  /**
   * The pagesize.
   */
  protected int pageSize;

  protected File dataFile;
  protected RandomAccessFile data;

  protected byte mode;

  public static final byte DEFAULT_MODE = -1;

  /**
   * Create a new cache object by pagesize.
   * @param pageSize the cache page size
   */
  public ScalableCache(int pageSize) {
    this.pageSize = pageSize;
  }

  /**
   * Creates the cache file in the directory that is passed in.
   * @param io the path where the cache should be put
   * @throws IOException on error
   */
  public void open(Object io) throws IOException {
    // io must be a directory File. The temporary file is removed when the JVM exits, and no
    // RandomAccessFile is opened until the first page write.
    dataFile = File.createTempFile("cache", "tmp", (File)io);
    dataFile.deleteOnExit();
  }

  /**
   * Closes the attached file.
   * @throws IOException on error
   */
  public void close() throws IOException {
    // Clearing data lets the next pageOut reopen the same file.
    if(data != null) data.close();
    data = null;
  }

  /**
   * Initializes the file description.
   */
  public void begin(byte mode) throws IOException {
    // Positions are reset before the page is allocated (only once) and the file is truncated, so a
    // reused cache starts empty.
    this.mode = mode;
    complete();
    size = 0;

    if(page == null) page = new byte[pageSize];
    if(data != null) data.setLength(0);
  }

  public void complete() throws IOException {
    max = 0;
    next = 0;
    last = 0;
    first = 0;
    ptr = 0;
  }

  /**
   * Seek to the given position.
   * @param pos the update position.
   * @throws IOException on error
   */
  public void setPos(long pos) throws IOException {
    // Leaving the page writes its dirty bytes, then aligns ptr to the page holding pos. With a
    // page size of 4096, pos 10000 gives ptr 8192 and next 1808.
    if(pos < ptr || pos >= ptr + page.length){
      pageOut(page, first, last);
      ptr = pos - pos % page.length;
      // max = 0 makes the next read or write load the new page from the file.
      max = 0;
    }
    next = (int)(pos - ptr);
  }

  /**
   * Returns the start of the current page.
   * @return the start of the current page
   */
  public long getPos() { return ptr; }

  /**
   * Returns the data length.
   * @return the current stream length
   * @throws IOException on error
   */
  public long length() throws IOException {
    return size;
  }

  /**
   * The only requirement here is that [0 <= len].
   */
  public void setLength(long len)
      throws IOException {
    // size only grows here. A shorter len only clips the page indices, so nothing past len is read
    // or flushed from the page.
    if(len > size) size = len;
    if(ptr > len) ptr = len;
    if(ptr + max > len) {
      max = (int)(len - ptr);
    }
    if(next > max) next = max;
    if(last > max) last = max;
    if(first > max) first = max;
  }

  /******************************************************************
   * Input methods
   ******************************************************************/

  /**
   * Reads data from the file into the array.
   * @param array the array to read into.
   * @param start the starting index
   * @param count the number of elements to read at most
   * @return the actual number of elements read.
   * @throws IOException on error
   */
  public int read(Object array,
                      int start,
                      int count) throws IOException {
    // The component type picks the element width. A non-array argument throws.
    Class type = array.getClass().getComponentType();
    if(type == null) {
      throw new RuntimeException("ScalableCache.read: argument is not an array");
    }
    int eop = page.length;

    int maxcount = 0;
    int len = 0;
    byte[] barray = null;
    int[] iarray = null;
    long[] larray = null;
    float[] farray = null;
    double[] darray = null;
    short[] sarray = null;
    if(type == int.class) {
      len = 4;
      iarray = (int[])array;
      // Never fills past the end of the caller's array.
      maxcount = Math.min(count, iarray.length - start);
    } else if(type == long.class) {
      len = 8;
      larray = (long[])array;
      maxcount = Math.min(count, larray.length - start);
    } else if(type == float.class) {
      len = 4;
      farray = (float[])array;
      maxcount = Math.min(count, farray.length - start);
    } else if(type == double.class) {
      len = 8;
      darray = (double[])array;
      maxcount = Math.min(count, darray.length - start);
    } else if(type == short.class) {
      len = 2;
      sarray = (short[])array;
      maxcount = Math.min(count, sarray.length - start);
    } else if(type == byte.class) {
      len = 1;
      barray = (byte[])array;
      maxcount = Math.min(count, barray.length - start);
    }

    for(int i = 0; i < maxcount; i++) {
      long lval = 0;
      for(int j = 0; j < len; j++) {
        // At the end of valid page data the next page is loaded. Where the data ends, the
        // elements read so far are returned, and an element cut short ends in EOFException.
        if(next >= max &&
            pageIn(page, ptr + next, eop) - next < len - j) {
          if(j == 0) return i;
          throw new EOFException("ScalableCache.read[]: "+ (ptr + next));
        }
        // Bytes assemble most significant first. The & 0xFF stops each byte from being
        // sign-extended.
        lval += ((long)(page[next++] & 0xFF) << (8 * (len - j - 1)));
      }

      if(type == int.class) iarray[start + i] = (int)lval;
      else if(type == long.class) larray[start + i] = lval;
      else if(type == float.class) farray[start + i] =
          Float.intBitsToFloat((int)lval);
      else if(type == double.class) darray[start + i] =
          Double.longBitsToDouble(lval);
      else if(type == short.class) sarray[start + i] = (short)lval;
      else if(type == byte.class) barray[start + i] = (byte)lval;
    }
    return maxcount;
  }

  public long read(byte type) throws IOException {
    long result = 0;
    // type is a Pipeline code indexing Pipeline.sizes, so INT reads 4 bytes.
    final int len = Pipeline.sizes[type];
    final int eop = page.length;
    for(int i = 0; i < len; i++) {
      if(next >= max && pageIn(page, ptr + next, eop) - next < len - i)
        throw new EOFException("ScalableCache.read: "+ (ptr + next));
      result += (long)(page[next++] & 0xFF) << (8 * (len - 1 - i));
    }
    return result;
  }

  public int readInt() throws IOException {
    return (int)read(Pipeline.INT);
  }

  public long readLong() throws IOException {
    return read(Pipeline.LONG);
  }

  public float readFloat() throws IOException {
    // A float travels as its 4-byte int bit pattern.
    return Float.intBitsToFloat((int)read(Pipeline.INT));
  }

  public double readDouble() throws IOException {
    return Double.longBitsToDouble(read(Pipeline.LONG));
  }

  public byte readByte() throws IOException {
    return (byte)read(Pipeline.BYTE);
  }

  public short readShort() throws IOException {
    return (short)read(Pipeline.SHORT);
  }


  /******************************************************************
   * Output methods
   ******************************************************************/

  /**
   * Writes data from the array to the file.
   * @param array the array to write.
   * @param start the starting index
   * @param count the number of elements to write at most
   * @throws IOException on error
   */
  public void write(Object array,
      int start,
      int count) throws IOException {
    Class type = array.getClass().getComponentType();
    if(type == null) {
      throw new RuntimeException("ScalableCache.write: buffer must be an array");
    }
    final int eop = page.length;
    // An unloaded page is read in first, so bytes not overwritten keep their file contents when
    // the page is written back. pageIn resets next, so it is saved and restored.
    if(max == 0) {
      int pos = next;
      pageIn(page, ptr, page.length);
      next = pos;
    }
    // first marks the start of the dirty range for the next pageOut.
    if(last == 0 || next < first) first = next;

    int maxcount = 0;
    int len = 0;
    byte[] barray = null;
    int[] iarray = null;
    long[] larray = null;
    float[] farray = null;
    double[] darray = null;
    short[] sarray = null;
    if(type == int.class) {
      len = 4;
      iarray = (int[])array;
      maxcount = Math.min(count, iarray.length - start);
    } else if(type == long.class) {
      len = 8;
      larray = (long[])array;
      maxcount = Math.min(count, larray.length - start);
    } else if(type == float.class) {
      len = 4;
      farray = (float[])array;
      maxcount = Math.min(count, farray.length - start);
    } else if(type == double.class) {
      len = 8;
      darray = (double[])array;
      maxcount = Math.min(count, darray.length - start);
    } else if(type == short.class) {
      len = 2;
      sarray = (short[])array;
      maxcount = Math.min(count, sarray.length - start);
    } else if(type == byte.class) {
      len = 1;
      barray = (byte[])array;
      maxcount = Math.min(count, barray.length - start);
    }

    long lval = 0;
    for(int i = 0; i < maxcount; i++) {
      if(type == int.class) lval = iarray[start + i];
      else if(type == long.class) lval = larray[start + i];
      else if(type == float.class) lval = Float.floatToIntBits(farray[start + i]);
      else if(type == double.class) lval = Double.doubleToLongBits(darray[start + i]);
      else if(type == short.class) lval = sarray[start + i];
      else if(type == byte.class) lval = barray[start + i];
      for(int j = 0; j < len; j++) {
        // A full page is flushed, and pageOut moves ptr to the next page and resets next to 0.
        if(next >= eop) pageOut(page, first, next);
        // Most significant byte first, matching read.
        page[next++] = (byte)((lval >> (8 * (len - j - 1))) & 0xFF);
      }
    }
    if(next > last) last = next;
    if(last > max) max = last;
    // Extends the length to the furthest byte written, e.g. ptr 8192 with last 100 gives at least
    // 8292.
    if(ptr + last > size) size = ptr + last;
  }

  public void write(final long val, byte type) throws IOException {
    final int len = Pipeline.sizes[type];
    final int eop = page.length;
    if(max == 0) {
      int pos = next;
      pageIn(page, ptr, page.length);
      next = pos;
    }
    if(last == 0 || next < first) first = next;
    for(int i = 0; i < len; i++) {
      if(next >= eop) pageOut(page, first, next);
      page[next++] = (byte)((val >> (8 * (len - i - 1))) & 0xFF);
    }
    if(next > last) last = next;
    if(last > max) max = last;
    if(ptr + last > size) size = ptr + last;
  }

  public void writeInt(int val) throws IOException {
    write(val, Pipeline.INT);
  }

  public void writeLong(long val) throws IOException {
    write(val, Pipeline.LONG);
  }

  public void writeFloat(float val) throws IOException {
    // Only the low 4 bytes are written, so the sign extension to long has no effect.
    write(Float.floatToIntBits(val), Pipeline.INT);
  }
  public void writeDouble(double val) throws IOException {
    write(Double.doubleToLongBits(val), Pipeline.LONG);
  }

  public void writeByte(int val) throws IOException {
    write(val, Pipeline.BYTE);
  }

  public void writeShort(int val) throws IOException {
    write(val, Pipeline.SHORT);
  }

  /******************************************************************
   * Paging methods
   ******************************************************************/

  /**
   * Writes the page data to the store.
   */
  protected void pageOut(byte[] array, int from, int to) throws IOException {
    // With an empty range nothing is written and the page is kept; only the dirty range is
    // cleared.
    if(to > from) {
      if(array != null) {
       // If no file was opened, one is created in java.io.tmpdir on the first write.
       if(dataFile == null) {
         File dir = new File(System.getProperty("java.io.tmpdir"));
         dataFile = File.createTempFile("cache", "tmp", dir);
         dataFile.deleteOnExit();
       }
        if(data == null) 
          data = new RandomAccessFile(dataFile, "rw");

        // Bytes [from, to) go back to their own offsets in the file.
        data.seek(ptr + from);
        data.write(array, from, to - from);
      }

      // The length reaches the last byte written, not the end of its page. Once the position
      // has reached the end of the page, the cache moves on to the following page, empty;
      // otherwise it stays where it is.
      if(ptr + to > size) size = ptr + to;
      if(next >= page.length) {
        ptr += page.length;
        max = 0;
        next = 0;
      }
    }
    last = 0;
    first = 0;
  }

  /**
   * Seeks and reads in a page.
   */
  protected int pageIn(byte[] array, long pos, int len) throws IOException {
    // Dirty data is written before ptr moves, or it would land at the new page's offset.
    pageOut(page, first, last);
    ptr = pos - pos % page.length;
    next = (int)(pos - ptr);

    // Past the known length, or with no file, there is nothing to read, so the page is left empty.
    if(data != null && pos < size) {
      data.seek(ptr);
      max = data.read(array, 0, len);
    } else {
      max = 0;
    }
    return max;
  }
}
