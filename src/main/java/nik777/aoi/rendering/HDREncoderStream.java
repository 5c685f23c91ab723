/*
 * Encodes pixels as a Radiance picture: init writes the text header with descr and a "-Y height +X
 * width" resolution line, then process writes four bytes per pixel from the packed ERGB value.
 */
package nik777.aoi.rendering;

import evravan.math.RGBColor;

import java.io.IOException;

public class HDREncoderStream extends PixelEncoderStream {
    protected RGBColor color = new RGBColor();

    public HDREncoderStream() {
        super();
    }

    public void init() throws IOException {
        outType = INT;
        comps = 4;
        stream.write("#?RADIANCE\n".getBytes());
        stream.write(("# " + descr + "\n").getBytes());
        stream.write("FORMAT=32-bit_rle_rgbe\n".getBytes());
        stream.write("\n".getBytes());
        stream.write(("-Y " + height + " +X " + width + "\n").getBytes());
    }

    public void process(double a, double r, double g, double b)
        throws IOException {
        color.red = (float)r;
        color.green = (float)g;
        color.blue = (float)b;
        int ergb = color.getERGB();
        // Bits 16-23, 8-15 and 0-7 are written first and bits 24-31 last; alpha is ignored.
        stream.write((ergb >> 16) & 255);
        stream.write((ergb >> 8) & 255);
        stream.write(ergb & 255);
        stream.write((ergb >> 24) & 255);
    }
}
