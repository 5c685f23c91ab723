package nik777.pipeline;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * SeekableOutputStream supports random access on top of a linearly 
 * accessed DataOutputStream by using a memory-based cache.
 * 
 * Multi-threaded applications should take care to perform an external
 * synchronization protocol around a SeekableOutputStream object.
 * 
 * A single instance of SeekableOutputStream can operate in one of two 
 * modes:
 * 
 * 1) ORDERED_MODE: the cache holds an image of the underlying stream,
 *    and a complete() operation writes out the full cache contents
 *    in order.
 *    
 * 2) UNORDERED_MODE: each page is written to the underlying stream as
 *    it is paged out, preceded by its position and length.
 */

public class SeekableOutputStream extends ScalableCache implements SeekableOutput {
    /**
     * Mode values passed to begin(), the same as SeekableOutput's.
     */
    public static final byte ORDERED_MODE = 1, UNORDERED_MODE =0;
    
    // ...variables
    protected DataOutputStream out;

    // ...constructors

    /** Creates a new instance of SeekableOutputStream */
    public SeekableOutputStream(int pageSize) {
        super(pageSize);
    }

    // ...methods

    public void open(Object output) throws IOException {
        // Any other argument must be an OutputStream, or the cast throws ClassCastException.
        if (output instanceof DataOutputStream)
            out = (DataOutputStream) output;
        else
            out = new DataOutputStream((OutputStream) output);
    }

    public void close() throws IOException {
        super.close();
        out = null;
    }
    
    public void seek(long pos) throws IOException {
        setPos(pos);
    }

    /** Flushes the cache. This method also calls complete() on the 
    *   superclass.
    */
    public void complete() throws IOException {
        // Pending bytes of the current page go out first, so the ordered copy below or the
        // unordered records include them.
        if (first >= 0 && last > first) 
            pageOut(page, first, last);
    
        // Ordered mode rewinds and copies the cache to the stream page by page until pageIn
        // returns nothing.
        if (mode == SeekableOutputStream.ORDERED_MODE && data != null && out != null) {
            int chunk = 0, eop = page.length;
            setPos(0);
            while ((chunk = pageIn(page, ptr, eop)) > 0) {
                out.write(page, 0, max);
                ptr += page.length;
            }
        }
        
        if (out != null)
            out.flush();
        super.complete();
    }
    
    public void flush() throws IOException {
        // In unordered mode the pending bytes go out as a record.
        if (mode == UNORDERED_MODE && last > first)
            pageOut(page, first, last);
        out.flush();
    }
    
    /** Outputs the page to the stream. In unordered mode the data is
    *   preceded by a long representing the position in the stream, and a
    *   4-byte int that indicates the length of the data.
    */
    protected void pageOut(byte[] data, int from, int to) throws IOException {
        if (to > from) {
            int count = to - from;
            switch (mode) {
                case ORDERED_MODE:
                    super.pageOut(data, from, to);
                    break;
                    
                // Each record is an 8-byte position, a 4-byte length, then the bytes. With ptr
                // 4096, from 16 and to 40, it writes 4112, 24 and then 24 bytes.
                case UNORDERED_MODE:
                    // ...write out the cache for this batch
                    out.writeLong(ptr + from);
                    out.writeInt(count);
                    if (count == 1)
                        out.write(data[from]);
                    else
                        out.write(data, from, count);
                    super.pageOut(null, from, to);
                    break;
            }
        }
    }

}
