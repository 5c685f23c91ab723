/*
 * Averages several rendering passes of the same image into one. Each pass feeds pixels through the
 * process overloads, which divide every component by the pass count and add it into a disk-backed
 * PagedArray at that pixel's slot. Each call to end closes a pass. After end has been called
 * maxSample times with a cache in place, it writes a header and every cached pixel, rescaled to
 * 0..1, to the stream that open took over from the base class. The cache is built on the first
 * pixel, and pageKey, sample and ofx carry position state between calls, so open must come before
 * any processing.
 */
package nik777.aoi.rendering;

import java.io.File;
import java.io.IOException;

public class PixelAverageStream extends PixelOutputStream {

    /**
     * Downstream stream that receives the averaged image; open moves it here from the base class's
     * out field.
     */
    protected PixelOutputStream stream;
    protected int maxCache;
    protected int pageSize;
    /**
     * Index of the current pass, from 0 up to maxSample - 1; pass 0 overwrites cached values and
     * later passes add to them.
     */
    protected int sample;
    protected int maxSample;
    /**
     * Array index during a batch process call; it is added to x when the slot is computed and is
     * reset to 0 afterwards.
     */
    protected int ofx;
    /**
     * Reused buffer for output pixels in r, g, b, a order, with four entries even when comps is 3.
     */
    protected double[] pixel;
    protected Object page;
    /**
     * Element index of the first entry of the page held in page, or -1 when no page is held and
     * the next pixel must fetch one.
     */
    protected long pageKey = -1;
    protected PagedArray cache;
    protected File cacheDir;

    /**
     * samples sets the pass count that divides every component; maxCache and cacheDir are passed
     * to the PagedArray created on the first pixel.
     */
    public PixelAverageStream(int samples, int maxCache, File cacheDir) {

	maxSample = samples;
	this.cacheDir = cacheDir;
	this.maxCache = maxCache;
	pixel = new double[4];
    }

    /**
     * Open a stream to the specified output channel.
     */
    public PixelOutputStream open(PixelOutputStream os, int chan) {

	super.open(os, chan);
	// The base class's out stream is moved into stream and out is cleared, so the downstream
	// stream is written only from end; pageKey is cleared so the first pixel fetches a page.
	stream = out;
	out = null;
	pageKey = -1;
	return os;
    }

    public int getSample() {

	return sample;
    }

    /**
     * Close the stream and release the sample cache.
     */
    public void close() {

	// The base class closes first; errors from closing the cache are printed rather than thrown,
	// and the downstream reference is dropped either way.
	super.close();

	try {

	    if (cache != null)
		cache.close();

	} catch (Exception e) {

	    System.out.println("PixelAverageStream.close: " + e);
	}

	stream = null;
    }

    public void flush() throws IOException {

	if (stream != null)
	    stream.flush();

	super.flush();
    }

    /**
     * Ends one sample. Once all samples have been accumulated, the averaged image is
     * written to the wrapped stream.
     */
    public void end() throws IOException {

	// A pass that processed no pixels leaves cache null, so it does not count toward maxSample and
	// writes nothing.
	if (cache != null) {

	    // With maxSample 4, the fourth call takes sample to 4, writes the image and resets sample
	    // to 0, ready for another round in the same cache.
	    if (++sample >= maxSample) {

		sample = 0;

		if (total > Integer.MAX_VALUE) {

		    System.out.println("PixelAverageStream.end: total too big. Need to tile averaged image");
		}

		// Header for the averaged image: X and Y are zero, and COUNT is the pixel count cast to
		// int; a count above Integer.MAX_VALUE is only reported.
		stream.begin();
		stream.writeParam(channel, PARAM_TYPE, type);
		stream.writeParam(channel, PARAM_COMPS, comps);
		stream.writeParam(channel, PARAM_WIDTH, width);
		stream.writeParam(channel, PARAM_HEIGHT, height);
		stream.writeParam(channel, PARAM_X, 0L);
		stream.writeParam(channel, PARAM_Y, 0L);
		stream.writeParam(channel, PARAM_COUNT, (int) total);

		long a;

		switch (type) {

		case BYTE:
		case INT:

		    // Components were stored already divided by maxSample and summed, so the cached value
		    // is the average, and dividing by 255 returns it to 0..1. With three components, alpha
		    // reads as 255 and is written as 1.
		    for (a = 0; a < total; a++) {

			pixel[0] = cache.getByte(a * comps) & 0xFF;
			pixel[1] = cache.getByte(a * comps + 1) & 0xFF;
			pixel[2] = cache.getByte(a * comps + 2) & 0xFF;
			pixel[3] = (comps > 3) ? cache.getByte(a * comps + 3) & 0xFF : 255;
			pixel[0] /= 255;
			pixel[1] /= 255;
			pixel[2] /= 255;
			pixel[3] /= 255;
			stream.write(channel, pixel);
		    }
		    break;

		case SHORT:
		case LONG:

		    for (a = 0; a < total; a++) {

			pixel[0] = cache.getShort(a * comps);
			pixel[1] = cache.getShort(a * comps + 1);
			pixel[2] = cache.getShort(a * comps + 2);
			pixel[3] = (comps > 3) ? cache.getShort(a * comps + 3) : 32767;
			pixel[0] /= 32767;
			pixel[1] /= 32767;
			pixel[2] /= 32767;
			pixel[3] /= 32767;
			stream.write(channel, pixel);
		    }
		    break;

		case FLOAT:

		    for (a = 0; a < total; a++) {

			pixel[0] = cache.getFloat(a * comps);
			pixel[1] = cache.getFloat(a * comps + 1);
			pixel[2] = cache.getFloat(a * comps + 2);
			pixel[3] = (comps > 3) ? cache.getFloat(a * comps + 3) : 1;
			stream.write(channel, pixel);
		    }
		    break;

		case DOUBLE:

		    for (a = 0; a < total; a++) {

			pixel[0] = cache.getDouble(a * comps);
			pixel[1] = cache.getDouble(a * comps + 1);
			pixel[2] = cache.getDouble(a * comps + 2);
			pixel[3] = (comps > 3) ? cache.getDouble(a * comps + 3) : 1;
			stream.write(channel, pixel);
		    }
		    break;
		}

		stream.end();
		System.out.println("PixelAverageStream.end: save complete. pagein=" + cache.pageins() + "; pageout=" + cache.pageouts());
	    }
	}

	// Reset on every call, including passes that are not the last. The page is fetched again,
	// since reading the cache above may have reused its slot.
	total = 0;
	pageKey = -1;
	super.end();
    }

    public void process(int p) throws IOException {

	// Packed as ARGB with 8 bits per component, each scaled to 0..1.
	int r = p >> 16 & 0xFF;
	int g = p >> 8 & 0xFF;
	int b = p & 0xFF;
	int a = p >> 24 & 0xFF;
	process(a / 255f, r / 255f, g / 255f, b / 255f);
    }

    public void process(long p) throws IOException {

	// The layout is a in bits 48-63, r in 32-47, g in 16-31 and b in 0-15; values above 32767
	// scale above 1 and are clamped where integer caches store them.
	int r = (int) (p >> 32) & 0xFFFF;
	int g = (int) (p >> 16) & 0xFFFF;
	int b = (int) (p & 0xFFFF);
	int a = (int) (p >> 48) & 0xFFFF;

	// Components are scaled to 0..1 by 32767, the largest short sample.
	process(a / 32767f, r / 32767f, g / 32767f, b / 32767f);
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

    /**
     * Adds one pass's share of the pixel at x + ofx, y to the cache. The value is divided by
     * maxSample, quantized for integer types, added to the stored value unless this is pass 0,
     * clamped, and written back into the held page array.
     */
    public void process(double a, double r, double g, double b) throws IOException {

	int ia = 0;
	int ir;
	int ig;
	int ib;

	// Element index of the pixel's first component; for example, x 0, ofx 5, y 2, width 100 and
	// comps 4 give (5 + 200) * 4 = 820.
	int slot = (x + ofx + y * width) * comps;

	if (cache == null) {

	    int cacheType = type;

	    // packed INT and LONG pixels are cached as BYTE and SHORT components
	    if (type == INT)
		cacheType = PagedArray.BYTE;

	    if (type == LONG)
		cacheType = PagedArray.SHORT;

	    // A page holds count pixels of comps components each; the page lookup below uses the size
	    // the cache reports rather than this field.
	    pageSize = (int) count * comps;
	    cache = new PagedArray(cacheType, maxCache, pageSize, cacheDir);
	    System.out.println("PixelAverageStream: cache.pageSize=" + cache.pageSize() + "; cacheSize=" + cache.cacheSize());
	}

	// The page holding slot is fetched whenever slot leaves the current page.
	if (pageKey < 0 || slot < pageKey || slot >= pageKey + cache.pageSize()) {

	    // The slot is rounded down to a page boundary: with a page size of 400, slot 820 gives
	    // pageKey 800 and ptr 20.
	    pageKey = slot - slot % cache.pageSize();
	    page = cache.getPage(cache.pageOf(slot), null, PagedArray.UPDATE_MODE).array;
	}

	int ptr = (int) (slot - pageKey);
	// Because each value is divided before it is added, the sum over maxSample passes is already
	// the mean, and output needs no division.
	r /= maxSample;
	g /= maxSample;
	b /= maxSample;
	a /= maxSample;

	switch (type) {

	case BYTE:
	case INT:

	    byte[] barray = (byte[]) page;

	    // Each pass truncates separately: with maxSample 4 and r 0.5, each pass adds (int) 31.875
	    // = 31, so the stored sum is 124, which reads back as about 0.486.
	    ir = (int) (r * 255);
	    ig = (int) (g * 255);
	    ib = (int) (b * 255);

	    ia = (comps > 3) ? (int) (a * 255) : 255;

	    // On pass 0 the stored value is overwritten instead of added, so the previous round's sums
	    // in the reused cache do not carry over.
	    if (sample > 0) {

		// The mask reads stored 128..255 back as positive.
		ir += barray[ptr] & 0xFF;
		ig += barray[ptr + 1] & 0xFF;
		ib += barray[ptr + 2] & 0xFF;

		if (comps > 3)
		    ia += barray[ptr + 3] & 0xFF;

	    }

	    // Clamping keeps each value in range for the byte cast; without it, 256 would be stored as
	    // 0.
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

	    barray[ptr] = (byte) ir;
	    barray[ptr + 1] = (byte) ig;
	    barray[ptr + 2] = (byte) ib;

	    if (comps > 3)
		barray[ptr + 3] = (byte) ia;

	    break;

	case SHORT:
	case LONG:

	    short[] sarray = (short[]) page;

	    ir = (int) (r * 32767);
	    ig = (int) (g * 32767);
	    ib = (int) (b * 32767);

	    ia = (comps > 3) ? (int) (a * 32767) : 32767;

	    if (sample > 0) {

		ir += sarray[ptr];
		ig += sarray[ptr + 1];
		ib += sarray[ptr + 2];

		if (comps > 3)
		    ia += sarray[ptr + 3];

	    }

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

	    sarray[ptr] = (short) ir;
	    sarray[ptr + 1] = (short) ig;
	    sarray[ptr + 2] = (short) ib;

	    if (comps > 3)
		sarray[ptr + 3] = (short) ia;

	    break;

	case FLOAT:

	    // Float and double caches are neither quantized nor clamped, so sums keep full precision
	    // and any range.
	    float[] farray = (float[]) page;

	    if (sample > 0) {

		r += farray[ptr];
		g += farray[ptr + 1];
		b += farray[ptr + 2];

		if (comps > 3)
		    a += farray[ptr + 3];

	    }

	    farray[ptr] = (float) r;
	    farray[ptr + 1] = (float) g;
	    farray[ptr + 2] = (float) b;

	    if (comps > 3)
		farray[ptr + 3] = (float) a;

	    break;

	case DOUBLE:

	    double[] darray = (double[]) page;

	    if (sample > 0) {

		r += darray[ptr];
		g += darray[ptr + 1];
		b += darray[ptr + 2];

		if (comps > 3)
		    a += darray[ptr + 3];

	    }

	    darray[ptr] = r;
	    darray[ptr + 1] = g;
	    darray[ptr + 2] = b;

	    if (comps > 3)
		darray[ptr + 3] = a;

	    break;
	}
    }

    /**
     * Does the same accumulation as process, but reads and writes each component through the
     * cache's get and put methods at the absolute slot instead of through a held page array, so it
     * uses no pageKey state.
     */
    public void process_old(double a, double r, double g, double b) throws IOException {

	int ia = 0;
	int ir;
	int ig;
	int ib;

	int slot = (x + ofx + y * width) * comps;

	if (cache == null) {

	    int cacheType = type;

	    if (type == INT)
		cacheType = PagedArray.BYTE;

	    if (type == LONG)
		cacheType = PagedArray.SHORT;

	    pageSize = (int) count * comps;
	    cache = new PagedArray(cacheType, maxCache, pageSize, cacheDir);
	    System.out.println("PixelAverageStream: cache.pageSize=" + cache.pageSize() + "; cacheSize=" + cache.cacheSize());
	}

	r /= maxSample;
	g /= maxSample;
	b /= maxSample;
	a /= maxSample;

	switch (type) {

	case BYTE:
	case INT:

	    ir = (int) (r * 255);
	    ig = (int) (g * 255);
	    ib = (int) (b * 255);

	    ia = (comps > 3) ? (int) (a * 255) : 255;

	    if (sample > 0) {

		ir += cache.getByte(slot) & 0xFF;
		ig += cache.getByte(slot + 1) & 0xFF;
		ib += cache.getByte(slot + 2) & 0xFF;

		if (comps > 3)
		    ia += cache.getByte(slot + 3) & 0xFF;
	    }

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

	    cache.putByte(slot, ir);
	    cache.putByte(slot + 1, ig);
	    cache.putByte(slot + 2, ib);

	    if (comps > 3)
		cache.putByte(slot + 3, ia);

	    break;

	case SHORT:
	case LONG:

	    ir = (int) (r * 32767);
	    ig = (int) (g * 32767);
	    ib = (int) (b * 32767);

	    ia = (comps > 3) ? (int) (a * 32767) : 32767;

	    if (sample > 0) {

		ir += cache.getShort(slot);
		ig += cache.getShort(slot + 1);
		ib += cache.getShort(slot + 2);

		if (comps > 3)
		    ia += cache.getShort(slot + 3);
	    }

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

	    cache.putShort(slot, ir);
	    cache.putShort(slot + 1, ig);
	    cache.putShort(slot + 2, ib);

	    if (comps > 3)
		cache.putShort(slot + 3, ia);

	    break;

	case FLOAT:

	    if (sample > 0) {

		r += cache.getFloat(slot);
		g += cache.getFloat(slot + 1);
		b += cache.getFloat(slot + 2);

		if (comps > 3)
		    a += cache.getFloat(slot + 3);
	    }

	    cache.putFloat(slot, (float) r);
	    cache.putFloat(slot + 1, (float) g);
	    cache.putFloat(slot + 2, (float) b);

	    if (comps > 3)
		cache.putFloat(slot + 3, (float) a);

	    break;

	case DOUBLE:

	    if (sample > 0) {

		r += cache.getDouble(slot);
		g += cache.getDouble(slot + 1);
		b += cache.getDouble(slot + 2);

		if (comps > 3)
		    a += cache.getDouble(slot + 3);
	    }

	    cache.putDouble(slot, r);
	    cache.putDouble(slot + 1, g);
	    cache.putDouble(slot + 2, b);

	    if (comps > 3)
		cache.putDouble(slot + 3, a);

	    break;
	}
    }

    public void process(int[] array, int start, int len) throws IOException {

	int max = start + len;

	// ofx runs over the array indices themselves, starting at start, so the element at ofx lands
	// at column x + ofx.
	for (ofx = start; ofx < max; ofx++)
	    process(array[ofx]);

	ofx = 0;
    }

    public void process(float[][] array, int start, int len) throws IOException {

	int max = start + len;

	for (ofx = start; ofx < max; ofx++)
	    process(array[3][ofx], array[0][ofx], array[1][ofx], array[2][ofx]);

	ofx = 0;
    }

    public void process(double[][] array, int start, int len) throws IOException {

	int max = start + len;

	for (ofx = start; ofx < max; ofx++)
	    process(array[3][ofx], array[0][ofx], array[1][ofx], array[2][ofx]);

	ofx = 0;
    }
}
