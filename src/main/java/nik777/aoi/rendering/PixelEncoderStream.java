/*
 * Encodes pixels into a binary stream. Each process overload turns its input into a, r, g, b
 * doubles in 0..1, optionally premultiplies them, and writes r, g, b and, when comps is above 3, a
 * through a DataOutputStream in the component type set by init. Two extra parameters, handled in
 * processParam, switch premultiplication and transparency, and transparency also sets comps. open
 * must be called first to supply the stream, and it closes any stream already open.
 */
package nik777.aoi.rendering;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PixelEncoderStream extends PixelOutputStream {

    /**
     * Parameter ids read by processParam; a value above 0 turns the option on, and 0 or below
     * turns it off.
     */
    public static final byte PARAM_ENCODER_PREMULTIPLY = 7;
    public static final byte PARAM_ENCODER_TRANSPARENCY = 8;

    protected DataOutputStream stream;
    protected int outType;
    protected int compSize;
    protected String descr;
    protected boolean premultiply;
    protected boolean transparency;

    public PixelEncoderStream() {

	stream = null;
	premultiply = false;
	transparency = true;
    }

    /**
     * Open a stream to the specified output channel.
     */
    public void open(OutputStream os, int chan, String descr) throws IOException {

	// Closing first flushes and releases any previous stream before the new one is wrapped.
	close();

	if (os instanceof DataOutputStream) {

	    stream = (DataOutputStream) os;

	} else {

	    stream = new DataOutputStream(os);
	}

	channel = chan;
	this.descr = descr;
	// premultiply is reset on each open, while transparency keeps its last value.
	premultiply = false;
    }

    /**
     * Flush and close the underlying output stream.
     */
    public void close() {

	if (stream != null) {

	    try {

		stream.flush();
		stream.close();

	    } catch (IOException e) {

		System.out.println("PixelEncoderStream.close: " + e);
	    }
	}

	stream = null;
	super.close();
    }

    public int getComponentSize() {

	return compSize;
    }

    public void flush() throws IOException {

	super.flush();

	if (stream != null)
	    stream.flush();
    }

    public void processParam(byte param, long v) throws IOException {

	// The base class handles every parameter first; the two cases below only add to that handling.
	super.processParam(param, v);

	switch (param) {

	case PARAM_ENCODER_PREMULTIPLY:
	    premultiply = v > 0;
	    break;

	case PARAM_ENCODER_TRANSPARENCY:
	    transparency = v > 0;
	    // Setting transparency also sets comps, so later writes include or drop the alpha
	    // component.
	    comps = transparency ? 4 : 3;
	    break;
	}
    }

    /**
     * Push input through the stream
     */
    public void process(int p) throws IOException {

	double r = p >> 16 & 0xFF;
	double g = p >> 8 & 0xFF;
	double b = p & 0xFF;
	// Without an alpha component, the packed alpha byte is ignored and alpha is taken as 255,
	// which becomes 1.
	double a = (comps > 3) ? (p >> 24 & 0xFF) : 255;

	r /= 255;
	g /= 255;
	b /= 255;
	a /= 255;

	process(a, r, g, b);
    }

    public void process(long p) throws IOException {

	// Packed 16 bits a component: a in bits 48-63, r in 32-47, g in 16-31 and b in 0-15.
	double r = p >> 32 & 0xFFFFL;
	double g = p >> 16 & 0xFFFFL;
	double b = p & 0xFFFFL;
	double a = (comps > 3) ? (p >> 48 & 0xFFFFL) : 32767L;

	r /= 32767;
	g /= 32767;
	b /= 32767;
	a /= 32767;

	process(a, r, g, b);
    }

    public void process(float[] p) throws IOException {

	process(p[3], p[0], p[1], p[2]);
    }

    public void process(double[] p) throws IOException {

	process(p[3], p[0], p[1], p[2]);
    }

    public void process(float a, float r, float g, float b) throws IOException {

	process((double) a, (double) r, (double) g, (double) b);
    }

    public void process(double a, double r, double g, double b) throws IOException {

	int ia;
	int ir;
	int ig;
	int ib;

	// Premultiplying scales color by alpha before quantizing: a 0.5 and r 1.0 give r 0.5, written
	// as byte 127.
	if (premultiply) {

	    r *= a;
	    g *= a;
	    b *= a;
	}

	switch (outType) {

	case BYTE:
	case INT:

	    // Clamping to 0..255 matters because writeByte keeps only the low 8 bits, so 256 would
	    // otherwise be written as 0.
	    ia = (int) (a * 255);
	    ir = (int) (r * 255);
	    ig = (int) (g * 255);
	    ib = (int) (b * 255);

	    if (ia < 0)
		ia = 0;

	    if (ia > 255)
		ia = 255;

	    if (ir < 0)
		ir = 0;

	    if (ir > 255)
		ir = 255;

	    if (ig < 0)
		ig = 0;

	    if (ig > 255)
		ig = 255;

	    if (ib < 0)
		ib = 0;

	    if (ib > 255)
		ib = 255;

	    // Components go out in r, g, b, a order, with alpha last and only when there are four
	    // components; DataOutputStream writes multi-byte values big-endian.
	    stream.writeByte(ir);
	    stream.writeByte(ig);
	    stream.writeByte(ib);

	    if (comps > 3)
		stream.writeByte(ia);

	    break;

	case SHORT:
	case LONG:

	    ia = (int) (a * 32767);
	    ir = (int) (r * 32767);
	    ig = (int) (g * 32767);
	    ib = (int) (b * 32767);

	    if (ia < 0)
		ia = 0;

	    if (ia > 32767)
		ia = 32767;

	    if (ir < 0)
		ir = 0;

	    if (ir > 32767)
		ir = 32767;

	    if (ig < 0)
		ig = 0;

	    if (ig > 32767)
		ig = 32767;

	    if (ib < 0)
		ib = 0;

	    if (ib > 32767)
		ib = 32767;

	    stream.writeShort(ir);
	    stream.writeShort(ig);
	    stream.writeShort(ib);

	    if (comps > 3)
		stream.writeShort(ia);

	    break;

	case FLOAT:

	    // Float and double outputs are written without clamping.
	    stream.writeFloat((float) r);
	    stream.writeFloat((float) g);
	    stream.writeFloat((float) b);

	    if (comps > 3)
		stream.writeFloat((float) a);

	    break;

	case DOUBLE:

	    stream.writeDouble(r);
	    stream.writeDouble(g);
	    stream.writeDouble(b);

	    if (comps > 3)
		stream.writeDouble(a);

	    break;
	}
    }

    public void process(int[] array, int start, int len) throws IOException {

	// ofx counts from 0 and the array index is start + ofx; ofx is reset to 0 afterwards.
	for (ofx = 0; ofx < len; ofx++)
	    process(array[start + ofx]);

	ofx = 0;
    }

    public void process(float[][] array, int start, int len) throws IOException {

	for (ofx = 0; ofx < len; ofx++)
	    process(array[3][start + ofx], array[0][start + ofx], array[1][start + ofx], array[2][start + ofx]);

	ofx = 0;
    }

    public void process(double[][] array, int start, int len) throws IOException {

	for (ofx = 0; ofx < len; ofx++)
	    process(array[3][start + ofx], array[0][start + ofx], array[1][start + ofx], array[2][start + ofx]);

	ofx = 0;
    }

    protected void init() throws IOException {

	super.init();
	// The output type is fixed here, and process switches on outType rather than type.
	outType = type;

	// bytes per component for each image type
	switch (outType) {

	// INT and LONG pack 8-bit and 16-bit components, so they share the sizes of BYTE and SHORT.
	// Any other type leaves compSize as it was.
	case BYTE:
	    compSize = 1;
	    break;

	case SHORT:
	    compSize = 2;
	    break;

	case INT:
	    compSize = 1;
	    break;

	case FLOAT:
	    compSize = 4;
	    break;

	case LONG:
	    compSize = 2;
	    break;

	case DOUBLE:
	    compSize = 8;
	    break;
	}
    }
}
