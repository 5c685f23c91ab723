/*
 * Tests the pixel stream classes, which pass frame parameters and pixel blocks down a chain of
 * PixelOutputStream objects joined by add. Most tests build a head stream and attach downstream
 * streams. They then call begin and send the frame header (type, components, width, height).
 * Before each block's data they send that block's x, y and count, which the helpers header and
 * block do in that order. A Capture stream at the end of a chain records what arrives so that
 * assertions can compare strings. Other tests drive the encoders, the image writer and rendered
 * image streams, PagedArray and Tile directly.
 */
package nik777.aoi.rendering;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The pixel streams library: chains, preview, subimage averaging, encoders, paging and tiles. */
public class PixelStreamTest {
  /**
   * Gives each test a fresh folder; the sample, average and paged array streams put their page
   * files in it.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Records what reaches it as "x,y:values". */
  static class Capture extends PixelOutputStream {
    /**
     * One entry per call: "x,y:len" for array blocks, where x and y are the stream's position when
     * the call arrives, or red, green and blue to three decimals for single pixels.
     */
    ArrayList<String> seen = new ArrayList<>();
    /**
     * Alpha of the last single pixel, kept apart so that the recorded strings hold only red, green
     * and blue.
     */
    double alpha;

    public void process(int[] array, int start, int len) {
      seen.add(x + "," + y + ":" + len);
    }

    public void process(long[] array, int start, int len) {
      seen.add(x + "," + y + ":" + len);
    }

    /**
     * The array holds red, green, blue and alpha in that order, so index 3 moves to the alpha
     * argument.
     */
    public void process(double[] p) {
      process(p[3], p[0], p[1], p[2]);
    }

    public void process(float a, float r, float g, float b) {
      // Widens to the double overload so that float and double pixels produce the same record.
      process((double) a, r, g, b);
    }

    public void process(double a, double r, double g, double b) {
      alpha = a;
      seen.add(String.format("%.3f %.3f %.3f", r, g, b));
    }
  }

  /**
   * Frame parameters on channel 0; the tests send them after begin and before the first block.
   */
  static void header(PixelOutputStream out, int type, int comps, int width, int height) throws Exception {
    out.writeParam(0, PixelOutputStream.PARAM_TYPE, type);
    out.writeParam(0, PixelOutputStream.PARAM_COMPS, comps);
    out.writeParam(0, PixelOutputStream.PARAM_WIDTH, width);
    out.writeParam(0, PixelOutputStream.PARAM_HEIGHT, height);
  }

  /**
   * Opens a block with its start position and how many pixels the following writes may carry; once
   * a block is used up, all three must be sent again before the next write.
   */
  static void block(PixelOutputStream out, int x, int y, int count) throws Exception {
    out.writeParam(0, PixelOutputStream.PARAM_X, x);
    out.writeParam(0, PixelOutputStream.PARAM_Y, y);
    out.writeParam(0, PixelOutputStream.PARAM_COUNT, count);
  }

  @Test
  public void chainCarriesParamsAndBlocksAndWrapsRows() throws Exception {
    PixelOutputStream head = new PixelOutputStream();
    Capture capture = new Capture();
    head.add(capture, 0);
    head.begin();
    header(head, PixelOutputStream.INT, 1, 4, 3);
    // The frame parameters alone do not allow a write; with no block parameters the write fails.
    try {
      head.write(0, new int[2], 0, 2);
      fail("wrote before the block's parameters");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("params incomplete"));
    }
    block(head, 2, 0, 6);
    head.write(0, new int[6], 0, 6);
    // The capture sees one call of length 6 that starts at x 2, y 0.
    assertEquals("[2,0:6]", capture.seen.toString());
    // Six pixels from x 2 in a 4-wide frame end at position 2 + 6 = 8, which is x 0 of row 2.
    assertEquals(0, capture.getX());
    assertEquals(2, capture.getY());
    assertEquals(6, head.getTotal());
    // The 4 x 3 frame holds 12 pixels and only 6 have been written.
    assertFalse(head.isFull());
    try {
      head.write(0, new int[1], 0, 1);
      fail("wrote after the block was used up");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("params incomplete"));
    }
    // A block of 2 at the start of row 2; the refused write of 3 leaves it usable for the write of
    // 2 that follows.
    block(head, 0, 2, 2);
    try {
      head.write(0, new int[3], 0, 3);
      fail("wrote past the block's count");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("data overflow"));
    }
    head.write(0, new int[2], 0, 2);
    // 6 + 2 pixels; the refused write of 3 was not counted.
    assertEquals(8, capture.getTotal());
  }

  @Test
  public void chainRemovesByStreamAndByChannel() {
    PixelOutputStream head = new PixelOutputStream(), a = new PixelOutputStream(),
        b = new PixelOutputStream(), c = new PixelOutputStream();
    head.add(a, 0);
    head.add(b, 1);
    head.add(c, 0);
    // After b goes, a links straight to c and b is unlinked; remove(1) then takes a out, leaving
    // head linked to c, and removing head itself returns the stream after it.
    assertSame(head, head.remove(b));
    assertSame(c, a.getOutput());
    assertNull(b.getOutput());
    assertSame(head, head.remove(1));
    assertSame(c, head.getOutput());
    assertSame(c, head.remove(head));

    // Two streams in a row on channel 1 both go, and the streams after them stay.
    PixelOutputStream d = new PixelOutputStream();
    head.add(a, 0);
    head.add(b, 1);
    head.add(c, 1);
    head.add(d, 0);
    // With head, a, b, c, d linked, a and b are gone afterwards, head links to c, and c still
    // links to d.
    assertSame(head, head.remove(1));
    assertSame(c, head.getOutput());
    assertSame(d, c.getOutput());
  }

  @Test
  public void chainTakesLongArraysAndUnsignedBytePlanes() throws Exception {
    PixelOutputStream head = new PixelOutputStream();
    Capture capture = new Capture();
    head.add(capture, 0);
    head.begin();
    header(head, PixelOutputStream.INT, 4, 2, 2);
    block(head, 0, 0, 4);
    // The Object cast selects the generic write overload; the long array still arrives as one
    // block of 2 at 0,0.
    head.write(0, (Object) new long[2], 0, 2);
    assertEquals("[0,0:2]", capture.seen.toString());
    // One byte plane per channel, read unsigned: 200 gives red 200 / 255 = 0.784 and 255 gives
    // alpha 1.0, so bytes above 127 do not turn negative.
    head.write(0, new byte[][] {{(byte) 200}, {0}, {0}, {(byte) 255}}, 0, 1);
    assertEquals("0.784 0.000 0.000", capture.seen.get(1));
    assertEquals(1.0, capture.alpha, 0);
  }

  @Test
  public void viewScalesFrameIntoSmallerView() throws Exception {
    // A 2 x 2 view of packed ARGB ints receives a 4 x 4 frame.
    int[] view = new int[4];
    PixelOutputStream head = new PixelOutputStream();
    head.add(new PixelViewStream(view, 2, 2), 0);
    head.begin();
    header(head, PixelOutputStream.FLOAT, 3, 4, 4);
    for (int y = 0; y < 4; y++) {
      // Red rises with x and green with y; blue and the fourth plane stay 0.
      float[][] row = new float[4][4];
      for (int x = 0; x < 4; x++) {
        row[0][x] = x / 4f;
        row[1][x] = y / 4f;
      }
      block(head, 0, y, 4);
      head.write(0, row, 0, 4);
    }
    // With 3 components the fourth plane is ignored and every pixel is opaque 0xff. View pixel
    // (1,0) holds red 0x7f = 0.5 * 255 truncated, the value at source x 2, not the 0.625 mean of x
    // 2 and 3.
    assertArrayEquals(new int[] {0xff000000, 0xff7f0000, 0xff007f00, 0xff7f7f00}, view);

    // Premultiplied, each channel is scaled by alpha / 255.
    PixelViewStream premultiplied = new PixelViewStream(view, 1, 1);
    premultiplied.premultiply = true;
    head = new PixelOutputStream();
    head.add(premultiplied, 0);
    head.begin();
    header(head, PixelOutputStream.FLOAT, 4, 1, 1);
    block(head, 0, 0, 1);
    head.write(0, new float[][] {{1}, {0.5f}, {0}, {0.5f}}, 0, 1);
    // Alpha 0.5 gives 0x7f; red 255 * 127 / 255 = 0x7f; green 127 * 127 / 255 = 63 = 0x3f.
    assertEquals(0x7f7f3f00, view[0]);
  }

  /**
   * Lets one helper drive both plane writes and packed pixel writes.
   */
  interface Row {
    void write(PixelOutputStream head) throws Exception;
  }

  /**
   * Two pixels as four planes: pixel 0 has red 0.9, pixel 1 has red 0.9 and green 0.5, and both
   * have alpha 1.
   */
  static final Row PLANES = head -> head.write(0, new float[][] {{0.9f, 0.9f}, {0, 0.5f}, {0, 0}, {1, 1}}, 0, 2);

  /** Sends passes of a 2 x 1 frame of that type, its row written by row, through sampler. */
  static Capture passes(PixelOutputStream sampler, int passes, int type, Row row) throws Exception {
    // The sampler sits between head and capture. Each pass is a full begin, header, block, row and
    // end cycle over the same chain. The returned capture holds whatever the sampler passed on
    // over all passes.
    PixelOutputStream head = new PixelOutputStream();
    Capture capture = new Capture();
    head.add(sampler, 0);
    head.add(capture, 0);
    for (int pass = 0; pass < passes; pass++) {
      head.begin();
      header(head, type, 3, 2, 1);
      block(head, 0, 0, 2);
      row.write(head);
      head.end();
    }
    return capture;
  }

  @Test
  public void sampleStreamAveragesSubimagesAboveHalfScale() throws Exception {
    // Only the averaged result reaches the capture, and red 0.9 and green 0.5 come back as 0.894
    // and 0.494.
    Capture capture = passes(new PixelSampleStream(2, 1 << 16, tmp.getRoot()), 2, PixelOutputStream.INT, PLANES);
    assertEquals("[0.894 0.000 0.000, 0.894 0.494 0.000]", capture.seen.toString());
    assertEquals(1.0, capture.alpha, 0);

    // For SHORT frames the rows are packed ARGB ints: 0xcc is 204, and 204 / 255 = 0.800.
    capture = passes(new PixelSampleStream(2, 1 << 16, tmp.getRoot()), 2, PixelOutputStream.SHORT, head -> {
      head.write(0, 0xffcc0000);
      head.write(0, 0xff00cc00);
    });
    assertEquals("[0.800 0.000 0.000, 0.000 0.800 0.000]", capture.seen.toString());
    assertEquals(1.0, capture.alpha, 0);
  }

  @Test
  public void averageStreamAveragesPassesOfPlanesAndPackedPixels() throws Exception {
    Capture capture = passes(new PixelAverageStream(3, 1 << 16, tmp.getRoot()), 3, PixelOutputStream.INT, PLANES);
    assertEquals("[0.894 0.000 0.000, 0.894 0.494 0.000]", capture.seen.toString());
    assertEquals(1.0, capture.alpha, 0);
    assertEquals("the averaged image was ended", 0, capture.args);

    // The second pixel is written as a long, so one frame mixes int and long packed pixels.
    capture = passes(new PixelAverageStream(3, 1 << 16, tmp.getRoot()), 3, PixelOutputStream.INT, head -> {
      head.write(0, 0xffcc0000);
      head.write(0, 26214L << 16);
    });
    assertEquals("[0.800 0.000 0.000, 0.000 0.800 0.000]", capture.seen.toString());
  }

  @Test
  public void encoderPremultipliesWhenAsked() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PixelEncoderStream encoder = new PixelEncoderStream();
    encoder.open(bytes, 0, "test");
    // Set before begin, and it still applies to the frame that begin starts.
    encoder.writeParam(0, PixelEncoderStream.PARAM_ENCODER_PREMULTIPLY, 1);
    encoder.begin();
    header(encoder, PixelOutputStream.INT, 4, 1, 1);
    block(encoder, 0, 0, 1);
    encoder.write(0, new float[][] {{0}, {0}, {0.9f}, {0.5f}}, 0, 1);
    encoder.flush();
    // Blue 0.9 * alpha 0.5 = 0.45, and 0.45 * 255 = 114.75 truncates to 114; alpha 0.5 * 255 =
    // 127.5 truncates to 127.
    assertArrayEquals(new byte[] {0, 0, 114, 127}, bytes.toByteArray());
  }

  @Test
  public void encoderUnpacksSixteenBitPixels() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PixelEncoderStream encoder = new PixelEncoderStream();
    encoder.open(bytes, 0, "test");
    encoder.begin();
    header(encoder, PixelOutputStream.SHORT, 3, 1, 1);
    block(encoder, 0, 0, 1);
    encoder.write(0, 0x7fffL << 32 | 0x4000L << 16 | 1L);
    encoder.flush();
    // With 3 components the 16-bit red 0x7fff, green 0x4000 and blue 1 are written big-endian, two
    // bytes each, and no alpha is written.
    assertArrayEquals(new byte[] {0x7f, (byte) 0xff, 0x40, 0, 0, 1}, bytes.toByteArray());
  }

  @Test
  public void imageWriterEncoderSetsRowsOfSamples() throws Exception {
    ImageWriterEncoder encoder = new ImageWriterEncoder(
        (ImageWriter) ImageIO.getImageWritersByFormatName("png").next(), 2, 1);
    encoder.open(new ByteArrayOutputStream(), 0, "test");
    encoder.begin();
    header(encoder, PixelOutputStream.INT, 4, 2, 1);
    block(encoder, 0, 0, 2);
    encoder.process(new PagedArray(PagedArray.INT, 1024, 128, tmp.getRoot()));
    // Samples arrive in the order red, green, blue, alpha per pixel.
    encoder.process(new int[] {255, 0, 0, 255, 0, 0, 255, 128});
    // Pixel 0 is 255, 0, 0, 255, giving 0xffff0000; pixel 1 is 0, 0, 255, 128, giving 0x800000ff.
    assertEquals(0xffff0000, encoder.bimg.getRGB(0, 0));
    assertEquals(0x800000ff, encoder.bimg.getRGB(1, 0));
  }

  @Test
  public void imageWriterStreamBuffersAndWritesEveryElement() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageWriterStream ints = new ImageWriterStream(3, 1024);
    ints.begin();
    // A row 1501 wide holds the 1500 ints and the one double written below.
    header(ints, PixelOutputStream.INT, 1, 1501, 1);
    ints.open(bytes, null);
    for (int i = 0; i < 10; i++) ints.writeInt(i);
    assertEquals("held in the buffer", 0, bytes.size());
    for (int i = 10; i < 1500; i++) ints.writeInt(i);
    // A double written to an int stream comes out as the int 2.
    ints.writeDouble(2.5);
    ints.close();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    for (int i = 0; i < 1500; i++) assertEquals(i, in.readInt());
    assertEquals(2, in.readInt());
    // Opening again after close, on a new stream, must not throw.
    ints.open(new ObjectOutputStream(new ByteArrayOutputStream()), null);

    try {
      new ImageWriterStream(PixelOutputStream.BYTE, 1024).writeInt(1);
      fail("wrote an int to a byte buffer");
    } catch (IOException expected) {
    }

    // To an image writer, the cache file holds each pixel at its place, and the position wraps
    // into the next row and back to the start after the last.
    ImageWriterStream cached = new ImageWriterStream();
    cached.begin();
    header(cached, PixelOutputStream.INT, 2, 2, 2);
    cached.open((ImageWriter) ImageIO.getImageWritersByFormatName("png").next(), tmp.getRoot());
    for (int i = 0; i < 8; i++) {
      cached.writeInt(i);
      // Flushes after every second int, which is one pixel of 2 components.
      if (i % 2 == 1) cached.flush();
    }
    // 8 ints are 4 pixels of 2 components, which fill the 2 x 2 frame, so the position is back at
    // 0, 0.
    assertEquals(0, cached.x);
    assertEquals(0, cached.y);
    cached.cache.seek(0);
    for (int i = 0; i < 8; i++) assertEquals(i, cached.cache.readInt());
  }

  @Test
  public void renderedImageStreamCopiesRowsIntoRasters() throws Exception {
    File data = tmp.newFile("image.bin");
    DataOutputStream out = new DataOutputStream(new FileOutputStream(data));
    for (int i = 0; i < 16; i++) out.writeInt(i);
    out.close();
    RenderedImageStream image = new RenderedImageStream();
    // Int data, 4 components, 2 x 2: the file's 16 ints are the 4 pixels in row order.
    image.open(new FileImageInputStream(data), java.awt.image.DataBuffer.TYPE_INT, 4, 2, 2);
    WritableRaster raster = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB).getRaster();
    image.copyData(raster);
    // Pixel (1,1) is the fourth pixel, ints 12 to 15.
    assertArrayEquals(new int[] {12, 13, 14, 15}, raster.getPixel(1, 1, (int[]) null));
    // A child one column wide that keeps the parent's coordinates, so it covers pixels (1,0) and
    // (1,1).
    WritableRaster column = raster.createWritableChild(1, 0, 1, 2, 1, 0, null);
    raster.setPixels(0, 0, 2, 2, new int[16]);
    image.copyData(column);
    // (1,0) gets the second pixel, ints 4 to 7, and (0,0), outside the child, stays 0 after the
    // clear.
    assertArrayEquals(new int[] {4, 5, 6, 7}, raster.getPixel(1, 0, (int[]) null));
    assertArrayEquals(new int[] {0, 0, 0, 0}, raster.getPixel(0, 0, (int[]) null));
  }

  @Test
  public void pagedArrayPagesToDiskAndBack() throws Exception {
    PagedArray array = new PagedArray(PagedArray.BYTE, 256, 128, tmp.getRoot());
    // 1280 bytes are 10 pages of 128, more than stay in memory, so pages must go out and come
    // back; i * 7 is truncated to a byte on both sides.
    for (int i = 0; i < 1280; i++) array.putByte_new(i, i * 7);
    for (int i = 0; i < 1280; i++) assertEquals("element " + i, (byte) (i * 7), array.getByte_new(i));
    assertTrue(array.pageouts() > 0);
    assertTrue(array.pageins() > 0);
    assertEquals(1280, array.size());
    // Page 10 starts at byte 1280, past the data; in CONST_MODE its array is null.
    assertNull(array.getPage(10, null, PagedArray.CONST_MODE).array);
    array.close();
  }

  @Test
  public void pagedArrayKeepsEachPageInOneSlotAndWritesItOut() throws Exception {
    // Three slots of 128 bytes: pages 0, 3 and 6 share slot 0, whose opposite slot is 1. Page 6,
    // which the page file does not hold, reads as 0 in slot 0, and page 3 is found in slot 1.
    PagedArray array = new PagedArray(PagedArray.BYTE, 256, 128, tmp.getRoot());
    // 384 / 128 = 3 and 768 / 128 = 6, the pages named above.
    array.putByte(0, 1);
    array.putByte(384, 7);
    assertEquals(0, array.getByte(768));
    assertEquals(7, array.getByte(384));

    // A page filled through getPage is written out whole when its slot is needed.
    array = new PagedArray(PagedArray.BYTE, 256, 128, tmp.getRoot());
    byte[] page = (byte[]) array.getPage(2, null, PagedArray.UPDATE_MODE).array;
    java.util.Arrays.fill(page, (byte) 5);
    array.putByte(128, 1);
    // 640 is page 5, which shares slot 2 with page 2 (5 mod 3 = 2), so page 2 is written out; 300
    // is in page 2 again and reads back 5.
    assertEquals(0, array.getByte(640));
    assertEquals(5, array.getByte(300));

    // reset forgets what the _new accessors changed, and flush writes it.
    array = new PagedArray(PagedArray.BYTE, 256, 128, tmp.getRoot());
    array.putByte_new(300, 9);
    byte[] one = new byte[1];
    // get returns how many elements it copied.
    assertEquals(1, array.get(300, one, 0, 1));
    assertEquals(9, one[0]);
    array.reset();
    assertEquals(0, array.getByte_new(300));
    array.putByte_new(300, 9);
    array.flush();
    // One page was changed, so flush writes exactly one page.
    assertEquals(1, array.pageouts());
  }

  @Test
  public void tileInterpolatesRowsAndRoundTrips() throws Exception {
    Tile tile = new Tile();
    tile.add(10, 2, 20);
    tile.add(20, 12, 20);
    // At y 7, halfway between rows 2 and 12, the left edge interpolates from 10 to 15 and the
    // width stays 20, so x 12 is outside while x 25 is inside; y 13 and y 1 lie outside the rows.
    assertTrue(tile.contains(25, 7));
    assertFalse(tile.contains(12, 7));
    assertFalse(tile.contains(25, 13));
    assertFalse(tile.contains(25, 1));
    int[] span = new int[2];
    tile.get(span, 0, 7);
    assertArrayEquals(new int[] {15, 35}, span);
    Rectangle bounds = new Rectangle();
    tile.getBounds(bounds);
    // Width 30 spans x 10 to x 40, the right edge of row 12 at 20 + 20; height 10 spans rows 2 to
    // 12.
    assertEquals(new Rectangle(10, 12, 30, 10), bounds);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    tile.write(new DataOutputStream(bytes));
    Tile copy = new Tile();
    copy.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    copy.get(span, 0, 7);
    assertArrayEquals(new int[] {15, 35}, span);

    // Adding at row 12 again widens the left edge to 5 while the right edge stays 40, so a
    // repeated row merges with the one already there rather than replacing it.
    tile.add(5, 12, 10);
    assertEquals(5, tile.left(), 0);
    assertEquals(40, tile.right(), 0);
  }

  @Test
  public void tileInsertsRowBetweenRows() {
    Tile tile = new Tile();
    tile.add(0, 0, 10);
    tile.add(0, 10, 10);
    tile.add(5, 5, 10);
    int[] span = new int[2];
    tile.get(span, 0, 5);
    // Row 5 returns the inserted span 5 to 15, not the 0 to 10 that rows 0 and 10 would
    // interpolate.
    assertArrayEquals(new int[] {5, 15}, span);
    tile.get(span, 0, 10);
    assertArrayEquals(new int[] {0, 10}, span);
  }
}
