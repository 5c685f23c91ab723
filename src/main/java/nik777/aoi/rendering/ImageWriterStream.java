/*
 * Buffers pixel components written one value at a time and drains them, in whole pixels, to one of
 * three targets: a raster handed to an ImageWriter, an ImageWriter whose position is only tracked,
 * or a data stream of big-endian values. The write methods convert each value to the buffer's
 * element type and call flush when the buffer is full. Flush tries the raster first, then the
 * writer, then the stream. Each drain may also copy the same pixels into a temporary cache file at
 * their image offset. A target must be opened before writing, and close drains whatever is left.
 */
package nik777.aoi.rendering;

import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.imageio.ImageWriter;

public class ImageWriterStream extends PixelEncoderStream {

	protected WritableRaster raster = null;
	protected ImageWriter writer    = null;
	protected RandomAccessFile cache= null;

	/**
	 * Number of elements held in buff; slots past it are unused.
	 */
	protected int count;
	protected int size;
	/**
	 * After whole rows are written, the raster flush also writes a partial row only if more than
	 * this many elements remain.
	 */
	protected int threshold;

	/**
	 * Column and row where the next drained pixel lands.
	 */
	protected int x, y;
	protected Object buff;

	// pixel types: 1 byte, 2 short, 3 int, 4 float, 5 long, 6 double
	public ImageWriterStream () { 
		type = INT; 
		size = 8*1024;
		buff = new int [size];
	}
        
	public ImageWriterStream (int type, int size) { 
		// Negative sizes fall back to the default, and any size under 1024 is raised to it, so 500
		// becomes 1024.
		if (size < 0) size = 8*1024;
		if (size < 1024) size = 1024;
		// Larger requests return here and leave no buffer allocated.
		if (size > 100*1024*1024) return;
		this.type = type;
		this.size = size;
		switch (type) {  
			default: break;
			case BYTE: buff = new byte   [size]; break;
			case SHORT: buff = new short  [size]; break;
			case INT: buff = new int    [size]; break;
			case FLOAT: buff = new float  [size]; break;
			case LONG: buff = new long   [size]; break;
			case DOUBLE: buff = new double [size]; break;
		}
	}
        
	public ImageWriterStream (Object buffer) {
		// The element type is read from the array itself, and only int, float and double arrays
		// are taken, which are the types the drain methods write.
		Class ctype = buffer.getClass().getComponentType();
		if (ctype == Integer.TYPE) type = INT; else
		if (ctype == Float.TYPE) type = FLOAT; else
		if (ctype == Double.TYPE) type = DOUBLE; else
		throw new RuntimeException ("ImageWriterStream: invalid buffer");
		buff = buffer;
		size = java.lang.reflect.Array.getLength (buffer);
	}
 
	public void open (ImageWriter iw, File cacheDir) throws IOException { 
		// Closing first drains and releases any previous target and cache.
		close();
		writer = iw;
		if (cacheDir != null) {
			File tempFile = File.createTempFile ("AOI-img", "tmp", cacheDir);
			// Close also truncates and closes this file, and deleteOnExit removes it when the JVM
			// exits.
			tempFile.deleteOnExit();
			cache = new RandomAccessFile (tempFile, "rw");
		}
	}

	public void open (OutputStream os, File cacheDir) throws IOException { 
		close();
		if (os instanceof DataOutputStream) stream = (DataOutputStream)os; else 
					      stream = new DataOutputStream (os);
		if (cacheDir != null) {
			File tempFile = File.createTempFile ("AOI-img", "tmp", cacheDir);
			tempFile.deleteOnExit();
			cache = new RandomAccessFile (tempFile, "rw");
		}
	}

	public void close () { 
		try { 
			// Buffered elements go to the target before the stream is flushed.
			flush();
			if (stream != null) stream.flush();
			// The finally clause closes the cache even when truncating it fails.
			if (cache  != null) try { cache.setLength(0); } finally { cache.close(); }
		} catch (IOException ioe) { System.out.println ("ImageWriterStream.close: " + ioe); }
		writer = null;
		stream = null;
		cache  = null;
	}

	public void flush () throws IOException { 
		     if (raster != null) flush (raster); 
		else if (writer != null) flush (writer);
		else if (stream != null) flush (stream);
	}

	protected void flush (DataOutputStream os) throws IOException {
		// The cache receives the whole pixels first, so both targets get the same chunk.
		int chunk = flush (cache);
		if (type == INT) {
			int[] array = (int[])buff;
			for (int i=0; i < chunk; i++) os.writeInt (array[i]);
		}
		if (type == FLOAT) {
			float[] array = (float[])buff;
			for (int i=0; i < chunk; i++) os.writeFloat (array[i]);
		}
		if (type == DOUBLE) {
			double[] array = (double[])buff;
			for (int i=0; i < chunk; i++) os.writeDouble (array[i]);
		}
		// The elements written leave the buffer, and a partial pixel moves to its start.
		System.arraycopy (buff, chunk, buff, 0, count - chunk);
		count -= chunk;
	}

	protected int flush (WritableRaster ras) throws IOException {
		// Drains in up to three steps: it finishes the current row, then writes whole rows, then
		// writes a partial row if more than threshold elements remain. With width 4, comps 3, x 2
		// and 30 elements, two pixels end the row and the other 24 fill two rows.
		int result = 0, chunk = flush (cache);
		if (chunk >= comps && ras != null) {
			if (x > 0) {
				int len = Math.min (chunk/comps, width-x);
				ras.setDataElements (x, y, len, 1, buff);
				writer.replacePixels (ras, null);
				writer.endReplacePixels();
				chunk -= len*comps; result += len*comps;
				System.arraycopy (buff, len*comps, buff, 0, count - result);
				x = (x+len) % width;
				if (x == 0) y++;
			}
			int len = (chunk - chunk%(comps*width)) / (comps*width);
			if (len > 0) {
				ras.setDataElements (0, y, width, len, buff);
				writer.replacePixels (ras, null);
				writer.endReplacePixels();
				chunk -= len*comps*width; result += len*comps*width;
				System.arraycopy (buff, len*comps*width, buff, 0, count - result);
				y += len;
			}
			if (chunk > threshold) {
				len = chunk / comps;
				ras.setDataElements (x, y, len, 1, buff);
				writer.replacePixels (ras, null);
				writer.endReplacePixels();
				chunk -= len*comps; result += len*comps;
				System.arraycopy (buff, len*comps, buff, 0, count - result);
				x += len;
			}
		}
		// Each step above moves the elements after those it wrote to the start of the buffer.
		count -= result;
		return result;
	}
    
	public void flush (ImageWriter iw) throws IOException { 
		int chunk = flush (cache);
		// Only the position advances here, and the drained elements are dropped. With width 4,
		// comps 3 and x 3, six elements give x 5, then y grows by 1 and x becomes 1.
		if (chunk > 0) {
			System.arraycopy (buff, chunk, buff, 0, count - chunk);
			count -= chunk;
			x += chunk/comps;
			y += x/width;
			x %= width;
			// A completed image resets the position and the buffer for the next one.
			if (x == 0 && y >= height) y = x = count = 0;
		}
	}

	public int flush (RandomAccessFile raf) throws IOException { 
		// Rounds down to whole pixels: with comps 3, a count of 10 gives 9 and leaves one element
		// buffered.
		int chunk = count - count%comps;
		if (raf != null) {
			// Element offset of the current pixel, scaled at seek by 4 or 8 bytes per element.
			// With x 2, y 1, width 4 and comps 3 this gives element 18, which is byte 72 for int.
			long pos = (x + y*width)*comps;
			if (type == INT) {
				int[] array = (int[])buff;
				raf.seek(pos*4); for (int i=0; i < chunk; i++) raf.writeInt (array[i]);
			}
			if (type == FLOAT) {
				float[] array = (float[])buff;
				raf.seek(pos*4); for (int i=0; i < chunk; i++) raf.writeFloat (array[i]);
			}
			if (type == DOUBLE) {
				double[] array = (double[])buff;
				raf.seek(pos*8); for (int i=0; i < chunk; i++) raf.writeDouble (array[i]);
			}
		}
		return chunk;
	}

	public void writeDouble (double v) throws IOException {
		// Each write flushes a full buffer before storing its value.
		if (count >= size ) flush();
		// Doubles are stored as-is in double buffers, and narrowed to float otherwise.
		if (type == DOUBLE) ((double[])buff)[count++] = v; else
		writeFloat ((float)v);
	}
    
	/**
	 * Buffers of other types get the value cast to int, which truncates, so writeDouble(2.7) into
	 * an int buffer stores 2.
	 */
	public void writeFloat (float v) throws IOException {
		if (count >= size ) flush();
		if (type == FLOAT) ((float[])buff)[count++] = v; else
		if (type == DOUBLE) ((double[])buff)[count++] = v; else
		writeInt ((int)v);
	}
    
	public void writeInt (int v) throws IOException {
		if (count >= size ) flush();
		if (type == INT) ((int[])buff)[count++] = v; else
		if (type == FLOAT || type == DOUBLE) writeFloat (v); else
		// Only int, float and double buffers are written, as the buffer constructor accepts.
		throw new IOException ("ImageWriterStream: invalid type " + type);
	}
    
	/**
	 * Longs pass through double and shorts through int, so both end up in the buffer's own type.
	 */
	public void writeLong (long v) throws IOException { writeDouble (v); }
	public void writeShort (int v) throws IOException { writeInt (v); }
}
