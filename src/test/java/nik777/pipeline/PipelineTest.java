/*
 * Tests the pipeline library. One test runs its UnitTest program with System.out captured and
 * checks the report. The rest write ScalableCache, SeekableOutputStream and SeekableFile and read
 * them back. The caches are opened on a temporary folder, started with begin, written, rewound
 * with setPos and read; SeekableOutputStream and SeekableFile are ended with complete.
 */
package nik777.pipeline;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The pipeline library: its self-test program and its caches over files and streams. */
public class PipelineTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void unitTestProgramReportsNoError() throws Exception {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // Autoflush is on, so each printed line reaches the byte buffer.
    System.setOut(new PrintStream(text, true));
    try {
      UnitTest.main(new String[0]);
    } finally {
      // Restored in finally so that a failing program does not leave later tests printing into the
      // buffer; sos.bin is removed from the working directory.
      System.setOut(out);
      new File("sos.bin").delete();
    }
    String report = text.toString();
    assertTrue(report, report.contains("validating SeekableOutputStream") && report.contains("cycle=1"));
    // "rror" matches both "Error" and "error".
    assertFalse(report, report.contains("rror"));
  }

  @Test
  public void scalableCacheKeepsBytesAcrossPages() throws Exception {
    // 16 bytes to a page, so four ints fill one page.
    ScalableCache cache = new ScalableCache(16);
    cache.open(tmp.getRoot());
    cache.begin(ScalableCache.DEFAULT_MODE);
    byte[] data = new byte[40];
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 9);
    // 20 + 4 + 20 = 44 bytes, which cross the page boundaries at 16 and 32.
    cache.write(data, 0, 20);
    cache.writeInt(0x01020304);
    cache.write(data, 20, 20);
    assertEquals(44, cache.length());
    byte[] back = new byte[44];
    cache.setPos(0);
    // Moving the position does not change the length.
    assertEquals(44, cache.length());
    assertEquals(44, cache.read(back, 0, 44));
    for (int i = 0; i < 20; i++) assertEquals(data[i], back[i]);
    // writeInt stores the int big-endian, highest byte first.
    assertArrayEquals(new byte[] {1, 2, 3, 4}, new byte[] {back[20], back[21], back[22], back[23]});
    for (int i = 20; i < 40; i++) assertEquals(data[i], back[i + 4]);
    cache.setPos(20);
    assertEquals(0x01020304, cache.readInt());
  }

  @Test
  public void scalableCacheReadsBackEightByteValues() throws Exception {
    ScalableCache cache = new ScalableCache(16);
    cache.open(tmp.getRoot());
    cache.begin(ScalableCache.DEFAULT_MODE);
    cache.writeDouble(-2.25);
    cache.writeLong(1L << 40);
    // Eight-byte values straddle pages: the double and the long fill bytes 0 to 15, the longs 16
    // to 39 and the doubles 40 to 55.
    cache.write(new long[] {1L << 40, -5, 123456789012345L}, 0, 3);
    cache.write(new double[] {1.5, -2.25}, 0, 2);
    cache.setPos(0);
    assertEquals(-2.25, cache.readDouble(), 0);
    assertEquals(1L << 40, cache.readLong());
    long[] longs = new long[3];
    double[] doubles = new double[2];
    cache.read(longs, 0, 3);
    cache.read(doubles, 0, 2);
    assertArrayEquals(new long[] {1L << 40, -5, 123456789012345L}, longs);
    assertArrayEquals(new double[] {1.5, -2.25}, doubles, 0);
  }

  @Test
  public void scalableCacheReadsToTheEndOfItsDataAndNoFurther() throws Exception {
    ScalableCache cache = new ScalableCache(16);
    cache.open(tmp.getRoot());
    cache.begin(ScalableCache.DEFAULT_MODE);
    for (int i = 1; i <= 5; i++) cache.writeInt(i);
    cache.setPos(0);
    // The fifth value starts the second page and is the last of the data.
    for (int i = 1; i <= 5; i++) assertEquals(i, cache.readInt());
    // After reading to the end, the write appends the sixth int at byte 20.
    cache.writeInt(6);
    cache.setPos(0);
    for (int i = 1; i <= 6; i++) assertEquals(i, cache.readInt());
    try {
      cache.readInt();
      fail("read past the end of the data");
    } catch (EOFException expected) {
    }

    // An array read stops at the end of the data, and fails on a value cut short.
    cache.setPos(0);
    int[] ints = new int[8];
    // An array read returns how many whole ints it read and leaves the rest of the array
    // unchanged.
    assertEquals(6, cache.read(ints, 0, 8));
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 0, 0}, ints);
    // Two bytes after byte 24, so the seventh int read finds only 2 bytes and fails rather than
    // returning a short count.
    cache.writeShort(7);
    cache.setPos(0);
    try {
      cache.read(ints, 0, 8);
      fail("read an int from two bytes");
    } catch (EOFException expected) {
    }

    // begin again starts an empty cache.
    cache.begin(ScalableCache.DEFAULT_MODE);
    assertEquals(0, cache.length());
    cache.writeInt(9);
    cache.setPos(0);
    assertEquals(9, cache.readInt());
    try {
      cache.readInt();
      fail("read the data written before begin");
    } catch (EOFException expected) {
    }
  }

  @Test
  public void seekableOutputStreamOrdersOrRecordsWrites() throws Exception {
    ByteArrayOutputStream ordered = new ByteArrayOutputStream();
    SeekableOutputStream sos = new SeekableOutputStream(16);
    sos.open(ordered);
    sos.begin(SeekableOutput.ORDERED_MODE);
    for (int i = 9; i >= 0; i--) {
      // The ints are written at falling positions, from byte 36 down to 0, and come out in
      // position order.
      sos.seek(i * 4);
      sos.writeInt(i);
    }
    sos.complete();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(ordered.toByteArray()));
    for (int i = 0; i < 10; i++) assertEquals(i, in.readInt());
    assertEquals(0, in.available());

    ByteArrayOutputStream records = new ByteArrayOutputStream();
    sos = new SeekableOutputStream(16);
    sos.open(records);
    sos.begin(SeekableOutput.UNORDERED_MODE);
    sos.seek(100);
    sos.writeInt(7);
    sos.writeShort(8);
    sos.complete();
    in = new DataInputStream(new ByteArrayInputStream(records.toByteArray()));
    // Each record is a long position and an int byte count, then the data: 4 bytes of int plus 2
    // of short make 6.
    assertEquals(100, in.readLong());
    assertEquals(6, in.readInt());
    assertEquals(7, in.readInt());
    assertEquals(8, in.readShort());
    assertEquals(0, in.available());
  }

  @Test
  public void seekableFileWritesThroughToItsFile() throws Exception {
    File file = tmp.newFile("data.bin");
    // 40 bytes of buffer, less than the 48 bytes of the first 12 floats.
    SeekableFile sf = new SeekableFile(40);
    sf.open(file);
    sf.begin(ScalableCache.DEFAULT_MODE);
    float[] values = new float[25];
    for (int i = 0; i < values.length; i++) values[i] = i / 2f;
    sf.write(values, 0, 12);
    sf.flush();
    sf.write(values, 12, values.length - 12);
    sf.complete();
    sf.close();
    // 25 floats of 4 bytes each.
    assertEquals(100, file.length());
    DataInputStream in = new DataInputStream(new FileInputStream(file));
    for (int i = 0; i < values.length; i++) assertEquals(i / 2f, in.readFloat(), 0f);
    in.close();
  }
}
