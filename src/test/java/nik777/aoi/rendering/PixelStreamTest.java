package nik777.aoi.rendering;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The pixel streams library: chains, preview, subimage averaging, encoders, paging and tiles. */
public class PixelStreamTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Records what reaches it as "x,y:values". */
  static class Capture extends PixelOutputStream {
    ArrayList<String> seen = new ArrayList<>();

    public void process(int[] array, int start, int len) {
      seen.add(x + "," + y + ":" + len);
    }

    public void process(double a, double r, double g, double b) {
      seen.add(String.format("%.3f %.3f %.3f", r, g, b));
    }
  }

  static void header(PixelOutputStream out, int type, int comps, int width, int height) throws Exception {
    out.writeParam(0, PixelOutputStream.PARAM_TYPE, type);
    out.writeParam(0, PixelOutputStream.PARAM_COMPS, comps);
    out.writeParam(0, PixelOutputStream.PARAM_WIDTH, width);
    out.writeParam(0, PixelOutputStream.PARAM_HEIGHT, height);
  }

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
    try {
      head.write(0, new int[2], 0, 2);
      fail("wrote before the block's parameters");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("params incomplete"));
    }
    block(head, 2, 0, 6);
    head.write(0, new int[6], 0, 6);
    assertEquals("[2,0:6]", capture.seen.toString());
    assertEquals(0, capture.getX());
    assertEquals(2, capture.getY());
    assertEquals(6, head.getTotal());
    assertFalse(head.isFull());
    try {
      head.write(0, new int[1], 0, 1);
      fail("wrote after the block was used up");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("params incomplete"));
    }
    block(head, 0, 2, 2);
    try {
      head.write(0, new int[3], 0, 3);
      fail("wrote past the block's count");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("data overflow"));
    }
    head.write(0, new int[2], 0, 2);
    assertEquals(8, capture.getTotal());
  }

  @Test
  public void chainRemovesByStreamAndByChannel() {
    PixelOutputStream head = new PixelOutputStream(), a = new PixelOutputStream(),
        b = new PixelOutputStream(), c = new PixelOutputStream();
    head.add(a, 0);
    head.add(b, 1);
    head.add(c, 0);
    assertSame(head, head.remove(b));
    assertSame(c, a.getOutput());
    assertNull(b.getOutput());
    assertSame(head, head.remove(1));
    assertSame(c, head.getOutput());
    assertSame(c, head.remove(head));
  }

  @Test
  public void viewScalesFrameIntoSmallerView() throws Exception {
    int[] view = new int[4];
    PixelOutputStream head = new PixelOutputStream();
    head.add(new PixelViewStream(view, 2, 2), 0);
    head.begin();
    header(head, PixelOutputStream.FLOAT, 3, 4, 4);
    for (int y = 0; y < 4; y++) {
      float[][] row = new float[4][4];
      for (int x = 0; x < 4; x++) {
        row[0][x] = x / 4f;
        row[1][x] = y / 4f;
      }
      block(head, 0, y, 4);
      head.write(0, row, 0, 4);
    }
    assertArrayEquals(new int[] {0xff000000, 0xff7f0000, 0xff007f00, 0xff7f7f00}, view);
  }

  @Test
  public void sampleStreamAveragesSubimagesAboveHalfScale() throws Exception {
    PixelOutputStream head = new PixelOutputStream();
    Capture capture = new Capture();
    head.add(new PixelSampleStream(2, 1 << 16, tmp.getRoot()), 0);
    head.add(capture, 0);
    for (int pass = 0; pass < 2; pass++) {
      head.begin();
      header(head, PixelOutputStream.INT, 3, 2, 1);
      block(head, 0, 0, 2);
      head.write(0, new float[][] {{0.9f, 0.9f}, {0, 0.5f}, {0, 0}, {1, 1}}, 0, 2);
      head.end();
    }
    assertEquals("[0.894 0.000 0.000, 0.894 0.494 0.000]", capture.seen.toString());
  }

  @Test
  public void encoderPremultipliesWhenAsked() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PixelEncoderStream encoder = new PixelEncoderStream();
    encoder.open(bytes, 0, "test");
    encoder.writeParam(0, PixelEncoderStream.PARAM_ENCODER_PREMULTIPLY, 1);
    encoder.begin();
    header(encoder, PixelOutputStream.INT, 4, 1, 1);
    block(encoder, 0, 0, 1);
    encoder.write(0, new float[][] {{0}, {0}, {0.9f}, {0.5f}}, 0, 1);
    encoder.flush();
    assertArrayEquals(new byte[] {0, 0, 114, 127}, bytes.toByteArray());
  }

  @Test
  public void pagedArrayPagesToDiskAndBack() throws Exception {
    PagedArray array = new PagedArray(PagedArray.BYTE, 256, 128, tmp.getRoot());
    for (int i = 0; i < 1280; i++) array.putByte_new(i, i * 7);
    for (int i = 0; i < 1280; i++) assertEquals("element " + i, (byte) (i * 7), array.getByte_new(i));
    assertTrue(array.pageouts() > 0);
    assertTrue(array.pageins() > 0);
    assertEquals(1280, array.size());
    assertNull(array.getPage(10, null, PagedArray.CONST_MODE).array);
    array.close();
  }

  @Test
  public void tileInterpolatesRowsAndRoundTrips() throws Exception {
    Tile tile = new Tile();
    tile.add(10, 2, 20);
    tile.add(20, 12, 20);
    assertTrue(tile.contains(25, 7));
    assertFalse(tile.contains(12, 7));
    assertFalse(tile.contains(25, 13));
    assertFalse(tile.contains(25, 1));
    int[] span = new int[2];
    tile.get(span, 0, 7);
    assertArrayEquals(new int[] {15, 35}, span);
    Rectangle bounds = new Rectangle();
    tile.getBounds(bounds);
    assertEquals(new Rectangle(10, 12, 30, 10), bounds);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    tile.write(new DataOutputStream(bytes));
    Tile copy = new Tile();
    copy.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    copy.get(span, 0, 7);
    assertArrayEquals(new int[] {15, 35}, span);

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
    assertArrayEquals(new int[] {5, 15}, span);
    tile.get(span, 0, 10);
    assertArrayEquals(new int[] {0, 10}, span);
  }
}
