/*
 * Presents pixel data held in an ImageInputStream as a single-tile RenderedImage that callers read
 * through copyData. open records the stream, sample type, channel count and size. copyData seeks
 * to each requested row, taking 4 bytes per channel sample in row-major order over the full width,
 * and reads ints or floats into the caller's raster. getData and getTile throw, so copyData is the
 * only way to read pixels, and getSampleModel needs a color model given to the constructor.
 */
package nik777.aoi.rendering;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.stream.ImageInputStream;

public class RenderedImageStream implements RenderedImage {

  protected ColorModel model;
  protected ImageInputStream img;
  /**
   * elems is the number of channels per pixel and type is a DataBuffer type constant; x and y are
   * always 0 after open.
   */
  protected int x, y, width, height, type, elems;

  public RenderedImageStream() {
  }

  public RenderedImageStream(ColorModel model) {
    this.model = model;
  }

  /**
   * 
   * @param type - DataBuffer.TYPE BYTE, SHORT, INT, FLOAT or DOUBLE
   * @param elems - channels
   */

  public void open(ImageInputStream in, int type, int elems, int width,
      int height) {
    img = in;
    x = 0;
    y = 0;
    this.type = type;
    this.elems = elems;
    this.width = width;
    this.height = height;
  }

  public WritableRaster copyData(WritableRaster raster) {

    // A null raster throws, because the raster gives the region to fill.
    if (raster == null)
      throw new RuntimeException();

    long index = 0L;
    int rx = raster.getMinX();
    int ry = raster.getMinY();
    int rw = raster.getWidth();
    int rh = raster.getHeight();

    int iarray[] = null;
    float farray[] = null;

    try {

      for (int i = 0; i < rh; i++) {
        // For example, rx 0, ry 2, width 400 and elems 4 give (0 + 800) * 4 * 4 = 12800 bytes.
        index = ((rx + ((ry + i) * width)) * elems) * 4;

        // Rows past the end of the data are skipped; a length of -1 is unknown.
        if (img.length() >= 0 && index >= img.length())
          continue;
        img.seek(index);

        // Int data is read a whole row at a time into a buffer of rw * elems; every other type is
        // read as floats, one pixel at a time.
        if (type == DataBuffer.TYPE_INT) {
          if (iarray == null) {
            iarray = new int[rw * elems];
          }

          img.readFully(iarray, 0, iarray.length);
          raster.setPixels(rx, ry + i, rw, 1, iarray);
        }

        else {
          if (farray == null)
            farray = new float[elems];

          for (int j = 0; j < rw; j++) {
            img.readFully(farray, 0, elems);
            raster.setPixel(rx + j, ry + i, farray);
          }
        }
      }

      return raster;
    }

    catch (IOException e) {
      System.out.println("RenderedImageStream.copyData: " + e);
      // Read failures are logged and rethrown unchecked, since copyData can't throw IOException.
      throw new RuntimeException(e);
    }
  }

  public ColorModel getColorModel() {
    return model;
  }

  public Raster getData() {
    throw new RuntimeException("RenderedImageStream: getData");
  }

  public Raster getData(Rectangle rect) {
    throw new RuntimeException("RenderedImageStream: getData");
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public int getMinTileX() {
    return 0;
  }

  public int getMinTileY() {
    return 0;
  }

  public int getMinX() {
    return x;
  }

  public int getMinY() {
    return y;
  }

  public int getNumXTiles() {
    return 1;
  }

  public int getNumYTiles() {
    return 1;
  }

  public Object getProperty(String name) {
    return null;
  }

  public String[] getPropertyNames() {
    return null;
  }

  public SampleModel getSampleModel() {
    // Builds a full-size sample model from the constructor's color model.
    return model.createCompatibleSampleModel(width, height);
  }

  public Vector getSources() {
    return null;
  }

  public Raster getTile(int tileX, int tileY) {
    throw new RuntimeException("RenderedImageStream: getTile");
  }

  public int getTileGridXOffset() {
    return 0;
  }

  public int getTileGridYOffset() {
    return 0;
  }

  public int getTileHeight() {
    return height;
  }

  public int getTileWidth() {
    return width;
  }
}
