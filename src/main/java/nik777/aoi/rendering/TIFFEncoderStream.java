/*
 * Writes the opening of an uncompressed TIFF file in which the whole image is one strip of 8-bit
 * samples: a fixed header, a single image file directory, then the tag data the directory points
 * to. init fixes the sample type and size before calling super.init, writes the header, and calls
 * writeIFD with the header's length as the directory's offset. It then writes the per-component
 * bit counts and the description in exactly the order writeIFD assumes when it computes their
 * offsets, so the two must change together.
 */
package nik777.aoi.rendering;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A stream that writes an uncompressed TIFF image to a stream.
 */
public class TIFFEncoderStream extends PixelEncoderStream {

  static final int IMAGE_START = 768;
  static final int MAP_SIZE = 768;
  static final int SCALE_DATA_SIZE = 16;

  /**
   * Tag numbers that writeIFD puts in each 12-byte directory entry.
   */
  public static final int NEW_SUBFILE_TYPE = 0xfe;
  public static final int IMAGE_WIDTH = 0x100;
  public static final int IMAGE_LENGTH = 0x101;
  public static final int BITS_PER_SAMPLE = 0x102;
  public static final int COMPRESSION = 0x103;
  public static final int PHOTO_INTERP = 0x106;
  public static final int IMAGE_DESCRIPTION = 0x10e;
  public static final int STRIP_OFFSETS = 0x111;
  public static final int SAMPLES_PER_PIXEL = 0x115;
  public static final int ROWS_PER_STRIP = 0x116;
  public static final int STRIP_BYTE_COUNT = 0x117;
  public static final int X_RESOLUTION = 0x11a;
  public static final int Y_RESOLUTION = 0x11b;
  public static final int PLANAR_CONFIGURATION = 0x11c;
  public static final int RESOLUTION_UNIT = 0x128;
  public static final int SOFTWARE = 0x131;
  public static final int DATE_TIME = 0x132;
  public static final int COLOR_MAP = 0x140;
  public static final int EXTRA_SAMPLES = 0x152;
  public static final int SAMPLE_FORMAT = 0x153;


  static final int UNSIGNED = 1;
  static final int SIGNED = 2;
  static final int FLOATING_POINT = 3;

  static final int COMPRESS_NONE = 1;
  static final int COMPRESS_DEFLATE = 8;

  /**
   * Field type codes for the second short of an entry; only BYTE and SHORT single values get
   * shifted in writeEntry.
   */
  static final int BYTE = 1;
  static final int ASCII = 2;
  static final int SHORT = 3;
  static final int LONG = 4;
  static final int FLOAT = 11;
  static final int DOUBLE = 12;


  protected int bitsPerSample;
  protected int photoInterp;
  protected int nEntries;
  protected int ifdSize;
  protected int imageOffset = IMAGE_START;
  protected int imageSize;
  protected int scaleSize = 0;

  protected static final byte[] header = {0x4d, 0x4d, 0x0, 0x2a, 0x0, 0x0, 0x0, 0x8};

  /**
   * The null-terminated description
   */
  protected byte[] description;

  public void init() throws IOException {
    this.type = PixelOutputStream.INT;
    this.compSize = 1;

    super.init();

    // The NUL terminator counts in the length, so the SOFTWARE entry's count and the offset
    // arithmetic both include it.
    this.description = (descr + '\000').getBytes();
    this.photoInterp = 2;
    this.stream.write(header);
    writeIFD(stream, header.length, 0);

    // One short per component, each 8 with compSize 1, at the offset the BITS_PER_SAMPLE entry
    // names.
    for(int i = 0; i < comps; i++) {
      stream.writeShort(compSize * 8);
    }
    stream.write(description);
  }

  protected void writeEntry(DataOutputStream out,
      int tag,
      int fieldType,
      int count,
      int value) throws IOException {
    out.writeShort(tag);
    out.writeShort(fieldType);
    out.writeInt(count);
    // single values are left-justified in the value field
    if(count == 1 && fieldType == BYTE) value <<= 24;
    if(count == 1 && fieldType == SHORT) value <<= 16;
    out.writeInt(value);
  }

  protected void writeIFD(DataOutputStream out, int offset,
      int nextIFD) throws IOException {

    // Exactly 11 entries are written below, plus EXTRA_SAMPLES when there are more than 3
    // components.
    int nEntries = 11 + (comps > 3 ? 1 : 0);
    int ifdSize = 2 + nEntries * 12 + 4;

    int tagDataOffset = offset + ifdSize;
    // With 3 components and a 4-byte description: tag data at 8 + 138 = 146, image at 146 + 6 + 4
    // + scaleSize.
    int imageOffset = tagDataOffset + comps * 2 +
                           description.length +
                           scaleSize;

    // number of file directory entries(2)
    out.writeShort(nEntries);
    writeEntry(out, NEW_SUBFILE_TYPE, LONG, 1, 0);
    writeEntry(out, IMAGE_WIDTH, SHORT, 1, this.width);
    writeEntry(out, IMAGE_LENGTH, SHORT, 1, this.height);
    writeEntry(out, BITS_PER_SAMPLE, SHORT, comps, tagDataOffset);

    tagDataOffset += comps * 2;
    writeEntry(out, COMPRESSION, SHORT, 1, COMPRESS_NONE);
    writeEntry(out, PHOTO_INTERP, SHORT, 1, this.photoInterp);
    writeEntry(out, STRIP_OFFSETS, LONG, 1, imageOffset);
    writeEntry(out, SAMPLES_PER_PIXEL, SHORT, 1, comps);
    // Rows per strip equals the height, so one strip holds the whole image.
    writeEntry(out, ROWS_PER_STRIP, SHORT, 1, this.height);
    writeEntry(out, STRIP_BYTE_COUNT, LONG,
               1, this.width * height * comps * compSize);

    // Description entry
    writeEntry(out, SOFTWARE, ASCII,
               this.description.length, tagDataOffset);
    tagDataOffset += this.description.length;
       
    // Extra samples entry
    if(comps > 3)
      writeEntry(out, EXTRA_SAMPLES, SHORT, 1, 1);

    // Zero from init marks this as the last directory.
    out.writeInt(nextIFD);
  }
}
