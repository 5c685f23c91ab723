/*
 * Collects a whole image in memory and writes it through a javax.imageio ImageWriter when the
 * stream ends. open wraps the output in an ImageOutputStream for the writer, and init allocates an
 * ARGB BufferedImage of the size given to the constructor. The process methods store pixels into
 * that image, either one pixel at a time through setRGB or raster samples, or as PagedArray pages
 * copied straight into the raster. end then writes the image in one call and flushes.
 */
package nik777.aoi.rendering;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Pixel encoder that writes the image through an ImageWriter.
 */
public class ImageWriterEncoder extends PixelEncoderStream {
    protected ImageWriter writer;
    protected BufferedImage bimg;
    protected WritableRaster raster;
    protected ColorSpace cs;
    protected ColorModel cmodel;
    protected PagedArray.Page page = null;
    protected int imageWidth;
    protected int imageHeight;
    protected int offset[];
    /**
     * Shared lookup from sample type code (BYTE to DOUBLE) to a DataBuffer type. Index 0 is
     * unused, and the table is filled by the first constructor.
     */
    protected static int equivType[] = null;
    protected int ipix[];

    public ImageWriterEncoder(ImageWriter writer, int imageWidth, int imageHeight) {
        super();
        this.writer = writer;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        if(equivType == null) {
            equivType = new int[7];
            equivType[BYTE] = DataBuffer.TYPE_BYTE;
            equivType[SHORT] = DataBuffer.TYPE_SHORT;
            equivType[INT] = DataBuffer.TYPE_INT;
            equivType[FLOAT] = DataBuffer.TYPE_FLOAT;
            equivType[LONG] = DataBuffer.TYPE_SHORT;
            equivType[DOUBLE] = DataBuffer.TYPE_DOUBLE;
        }
        cs = ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);
    }

    public void open(OutputStream os, int imageIndex, String descr) throws IOException {
        super.open(os, imageIndex, descr);
        // The ImageOutputStream wraps stream after super.open has run, so the writer's output goes
        // to the same destination.
        ImageOutputStream ios = ImageIO.createImageOutputStream(stream);
        writer.setOutput(ios);
    }

    protected void init() throws IOException {
        // type is set before super.init runs, and the image is sized from the constructor
        // arguments rather than from width and height.
        type = INT;
        super.init();
        bimg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
    }

    public void end() throws IOException {
        System.out.println("bi: " + bimg.getMinX() + ", " + bimg.getMinY() + " -> " + bimg.getWidth() + ", " + bimg.getHeight());
        int errs = 0;
        if(errs > 0) System.out.println("ImageWriterEncoder: " + errs + " pixels did not match");
        // The whole image is encoded here in one write, so pixels stored after end are never
        // output. The image stream is flushed before the stream it wraps.
        writer.write(bimg);
        ((ImageOutputStream) writer.getOutput()).flush();
        stream.flush();
    }

    public void process(int[] pixs) throws IOException {
        // pixs holds whole rows of samples, one a band.
        int lines = pixs.length / (width * raster.getNumBands());
        raster.setPixels(x, y, width, lines, pixs);
    }

    public void process(float p[]) throws IOException {
        // One pixel at (x, y) takes a sample for each raster band from p; unlike the four-value
        // process, ofx is not added.
        raster.setPixel(x, y, p);
    }

    public void process(double p[]) throws IOException {
        raster.setPixel(x, y, p);
    }


    public void process(double a, double r, double g, double b) throws IOException {
        // Premultiplying happens before scaling, so a = 0.5 and r = 1.0 reach the INT case as r =
        // 0.5 and store a red of 127.
        if(premultiply)
        {
            r *= a;
            g *= a;
            b *= a;
        }
        // Only the column is shifted by ofx; the row is y as given.
        int px = x + ofx, ia, ir, ig, ib;
        switch(outType)
        {
        // BYTE and INT go through setRGB as 8-bit ARGB. Each channel is scaled by 255, truncated
        // and clamped: 0.5 gives 127, 1.2 gives 255 and -0.1 gives 0. With fewer than 4 components
        // the pixel is opaque.
        case BYTE:
        case INT:
            ia = (int)(a * 255);
            ir = (int)(r * 255);
            ig = (int)(g * 255);
            ib = (int)(b * 255);
            if(comps < 4) ia = 255;
            if(ia < 0) ia = 0; if(ia > 255) ia = 255;
            if(ir < 0) ir = 0; if(ir > 255) ir = 255;
            if(ig < 0) ig = 0; if(ig > 255) ig = 255;
            if(ib < 0) ib = 0; if(ib > 255) ib = 255;
            int val = (ia & 255) << 24 | (ir & 255) << 16 | (ig & 255) << 8 | (ib & 255);
            bimg.setRGB(px, y, val);
            break;
        // SHORT and LONG use samples clamped to 0..32767, so 0.5 gives 16383. Alpha is written to
        // band 3 only when there are 4 components.
        case SHORT:
        case LONG:
            ia = (int)(a * 32767);
            ir = (int)(r * 32767);
            ig = (int)(g * 32767);
            ib = (int)(b * 32767);
            if(ia < 0) ia = 0; if(ia > 32767) ia = 32767;
            if(ir < 0) ir = 0; if(ir > 32767) ir = 32767;
            if(ig < 0) ig = 0; if(ig > 32767) ig = 32767;
            if(ib < 0) ib = 0; if(ib > 32767) ib = 32767;
            raster.setSample(px, y, 0, ir);
            raster.setSample(px, y, 1, ig);
            raster.setSample(px, y, 2, ib);
            if(comps > 3) raster.setSample(px, y, 3, ia);
            break;
        // FLOAT and DOUBLE store the values without scaling or clamping.
        case FLOAT:
            raster.setSample(px, y, 0, (float)r);
            raster.setSample(px, y, 1, (float)g);
            raster.setSample(px, y, 2, (float)b);
            if(comps > 3) raster.setSample(px, y, 3, (float)a);
            break;
        case DOUBLE:
            raster.setSample(px, y, 0, r);
            raster.setSample(px, y, 1, g);
            raster.setSample(px, y, 2, b);
            if(comps > 3) raster.setSample(px, y, 3, a);
        }
    }

    int pix[];

    /**
     * Pages are read from number 0 upward, reusing one Page object, until a page comes back with a
     * null array; each page is copied into the raster at its own x, y, width and height. This call
     * also sets raster, which the sample-based process methods write to.
     */
    public void process(PagedArray array) throws IOException {
        raster = bimg.getRaster();
        int pageNo = 0;
        page = array.getPage(pageNo, page, PagedArray.CONST_MODE);
        while(page.array != null) {
            raster.setDataElements(page.x, page.y, page.width, page.height,
                page.array);
            page = array.getPage(++pageNo, page, PagedArray.CONST_MODE);
        }
    }
}
