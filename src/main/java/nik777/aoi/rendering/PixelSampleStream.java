/*
 * Averages several render passes per pixel: each pass's values are added into a disk-backed
 * PagedArray, and once maxSample passes have ended the cached result is written as one whole image
 * to the stream taken over in open. Every other process overload converts its input to four
 * doubles and ends in process(double,double,double,double), which divides each component by
 * maxSample, converts it to the element type and adds it to the element at (x+ofx+y*width)*comps.
 * end() finishes a pass by advancing sample; the pass that reaches maxSample streams the cache out
 * and restarts the count at 0. The cache is built on the first pixel, from the type, comps and
 * count in force then, and is released by close.
 */
package nik777.aoi.rendering;

import java.io.File;
import java.io.IOException;

/**Accumulates several samples per pixel in a paged cache and writes the averaged image to an underlying PixelOutputStream**/

public class PixelSampleStream extends PixelOutputStream {
    /**
     * Set in open and cleared in close; end writes to it only on the pass that completes maxSample
     * samples.
     */
    protected PixelOutputStream stream;     //receives the averaged image
    /**
     * sample counts finished passes and stays in 0..maxSample-1 between calls; maxSample is the
     * divisor applied to every incoming value. maxCache is handed to the PagedArray constructor,
     * as is pageSize once computed.
     */
    protected int maxCache, pageSize, sample, maxSample,     //this sample, samples to overdraw
        ofx;                   //offset into stream
    protected PagedArray.Page page=null; //current page
    /**
     * pageId is the id of page, so process_cache fetches a page only when a slot falls in a
     * different one.
     */
    protected long pageKey=-1, pageId=-1;
    /**
     * Null until the first pixel arrives; then it holds one running sum per component, row by row
     * with comps elements per pixel, and it is reused for every later image.
     */
    protected PagedArray cache;      //sample stream being built up
    protected File cacheDir;
    
    /**
     * Only stores settings; the cache waits for the first pixel because its element type and page
     * size depend on type, comps and count.
     */
    public PixelSampleStream(int samples, int maxCache,File cacheDir) {
        this.maxSample = samples;
        this.cacheDir = cacheDir;
        this.maxCache = maxCache;
    }
    
    /**
     * Whatever super.open left in out becomes the target of the averaged image, and out is cleared
     * so the target is held only in stream; os is returned unchanged.
     */
    public PixelOutputStream open(PixelOutputStream os,int chan) {  //averaged image ends up here
        super.open(os,chan);
        this.stream = out;
        out = null;
        pageKey = -1;
        return os;
    }
    public int getSample() { return sample; }
    public PagedArray getSamples() { return cache; }
    
    public void close() {
        super.close();
        // A failure to close the cache is printed rather than thrown, so stream is still cleared.
        try {
            if (cache!=null) cache.close();
        } catch(Exception e) {
            System.out.println("PixelSampleStream.close: "+e);
        }
        stream = null;
    }
    public void flush() throws IOException { if (stream!=null) stream.flush(); super.flush(); }
    /**
     * Called once per pass. sample advances only when a cache exists, so a pass that sent no
     * pixels does not count. With maxSample 4, passes end with sample 1, 2 and 3; the fourth
     * reaches 4, is reset to 0 and writes the image, and the next pass overwrites the cache
     * instead of adding to it.
     */
    public void end() throws IOException {
        if (cache!=null) {
            if (++sample >= maxSample) {
                sample = 0;
                // PARAM_COUNT below is total cast to int, so this only logs and goes on.
                if (total > Integer.MAX_VALUE) System.out.println("PixelSampleStream.end: total too big. Need to tile averaged image");
                // The image goes to the target as one full-size block: header parameters with
                // origin 0,0, then one write per cached pixel, then flush and end.
                stream.begin();
                stream.writeParam(channel,PARAM_TYPE,type);
                stream.writeParam(channel,PARAM_COMPS,comps);
                stream.writeParam(channel,PARAM_WIDTH,width);
                stream.writeParam(channel,PARAM_HEIGHT,height);
                stream.writeParam(channel,PARAM_X,0L);
                stream.writeParam(channel,PARAM_Y,0L);
                stream.writeParam(channel,PARAM_COUNT,(int)total);
                double r,g,b,a;
                // Cached values are turned back into 0..1 components: byte sums are divided by 255
                // and short sums by 32767, matching the scales used when storing; float and double
                // sums are sent unchanged. With comps 3 no alpha is stored, so full alpha is sent.
                switch(type) {
                  case BYTE:
                  case INT:
                    // Pixel l starts at element l*comps, stored r,g,b,a, while the target receives
                    // a,r,g,b.
                    for(long l=0; l < total; ++l){
                        // The mask reads the signed byte as 0..255; a stored 200 would otherwise
                        // come back as -56.
                        r = cache.getByte_new(l*comps)&0xFF;
                        g = cache.getByte_new(l*comps+1)&0xFF;
                        b = cache.getByte_new(l*comps+2)&0xFF;
                        a = (comps>3 ? cache.getByte_new(l*comps+3)&0xFF : 0xff);
                        r/=0xff;g/=0xff;b/=0xff;a/=0xff;
                        stream.write(channel,a,r,g,b);
                    }
                    break;
                  case SHORT:
                  case LONG:
                    for(long l=0; l < total; ++l){
                        r = cache.getShort_new(l*comps);
                        g = cache.getShort_new(l*comps+1);
                        b = cache.getShort_new(l*comps+2);
                        a = (comps>3 ? cache.getShort_new(l*comps+3) : 0x7fff);
                        r/=0x7fff;g/=0x7fff;b/=0x7fff;a/=0x7fff;
                        stream.write(channel,a,r,g,b);
                    }
                    break;
                  case FLOAT:
                    for(long l=0; l < total; ++l){
                        r = cache.getFloat_new(l*comps);
                        g = cache.getFloat_new(l*comps+1);
                        b = cache.getFloat_new(l*comps+2);
                        a = (comps>3 ? cache.getFloat_new(l*comps+3) : 1.0);
                        stream.write(channel,a,r,g,b);
                    }
                    break;
                  case DOUBLE:
                    for(long l=0; l < total; ++l){
                        r = cache.getDouble_new(l*comps);
                        g = cache.getDouble_new(l*comps+1);
                        b = cache.getDouble_new(l*comps+2);
                        a = (comps>3 ? cache.getDouble_new(l*comps+3) : 1.0);
                        stream.write(channel,a,r,g,b);
                    }
                    break;            
                }
                stream.flush();
                stream.end();
                System.out.println("PixelSampleStream.end: save complete. pagein="+cache.pageins()+"; pageout="+cache.pageouts());
            }
        }
        // total, used above as the pixel count, is cleared after every pass whether or not an
        // image was written.
        total = 0;
        super.end();
    }
    public void process(int v) throws IOException {
        // Packed ARGB: alpha in the top byte, then red, green and blue.
        int r = (v >> 16) & 0xff;
        int g = (v >> 8 ) & 0xff;
        int b = v & 0xff;
        int a = (v >> 24) & 0xff;
        // Each component is scaled to 0..1.
        process(a/255f,r/255f,g/255f,b/255f);
    }
    public void process(long p) throws IOException {
        // Packed 16 bits per channel: alpha in bits 48-63, red 32-47, green 16-31, blue 0-15.
        int r = ((int)(p >> 32)&0xFFFF);
        int g = ((int)(p >> 16)&0xFFFF);
        int b = ((int)(p & 0xFFFF));
        int a = ((int)(p >> 48)&0xFFFF);
        // Brings 16-bit values into the 0..1 range: 0x7FFF gives 1.
        process(a/32767f,r/32767f,g/32767f,b/32767f);
    }
    public void process(float[] p) throws IOException {
	    // Arrays are ordered r,g,b,a; alpha is moved to the first argument.
	    process(p[3],p[0],p[1],p[2]);
    }    
    public void process(double[] p) throws IOException {
	    process(p[3],p[0],p[1],p[2]);
    }    
    /**
     * Widens to double so that every value reaches the same accumulation step.
     */
    public void process(float a, float r, float g, float b) throws IOException 
    { process((double)a,(double)r,(double)g,(double)b); }
    
    /**
     * Same accumulation as process(double,double,double,double), but on the page array directly:
     * pageOf finds the page id for the slot, getPage is called in update mode only when that id
     * differs from the last one, and indexOf gives the slot's position within the page.
     */
    public void process_cache(double a, double r, double g, double b) throws IOException {
        int ir,ig,ib,ia=0;
        int slot = (x+ofx+y*width)*comps;
        if (cache==null) {
            // INT and LONG use the same element width as BYTE and SHORT, so they share those cache
            // types.
            int cacheType = type; if (type==INT) cacheType=PagedArray.BYTE; if (type==LONG) cacheType=PagedArray.SHORT;
            // A page holds count*comps elements; for example count 640 with comps 4 gives 2560.
            pageSize = (int)count * comps;
            cache = new PagedArray(cacheType, maxCache, pageSize,cacheDir);
            System.out.println("PixelSampleStream: cache.pageSize="+cache.pageSize()+"; cacheSize="+cache.cacheSize());
        }
        long id = cache.pageOf(slot);
        if (id != pageId) {
            pageId = id;
            page = cache.getPage(pageId, page, PagedArray.UPDATE_MODE);          //fetch the page holding this slot
        }
        int ptr = cache.indexOf(pageId,slot);
        r/=maxSample; g/=maxSample; b/=maxSample; a/=maxSample;
        switch(type) {
          case BYTE:
          case INT:
            byte[] barray = (byte[])page.array;
            ir = (int)(r*255); ig = (int)(g*255); ib = (int)(b*255); ia = (comps>3?(int)(a*255):0xFF);
            // On the first pass, sample 0, the element is overwritten rather than added to, which
            // discards the previous image's sums.
            if (sample>0) {
                ir+= barray[ptr]&0xFF; ig+= barray[ptr+1]&0xFF; ib+= barray[ptr+2]&0xFF;
                if (comps>3) ia+= barray[ptr+3]&0xFF;
            }
            // Clamped to 0..255 before narrowing, so a sum above 1.0 saturates at 255 instead of
            // wrapping.
            if (ia<0) ia=0; if (ia>0xFF) ia=0xFF;
            if (ir<0) ir=0; if (ir>0xFF) ir=0xFF;
            if (ig<0) ig=0; if (ig>0xFF) ig=0xFF;
            if (ib<0) ib=0; if (ib>0xFF) ib=0xFF;
            barray[ptr] = (byte)ir; barray[ptr+1] = (byte)ig; barray[ptr+2] = (byte)ib;
            if (comps > 3) barray[ptr+3] = (byte)ia;
            break;                
          case SHORT:
          case LONG:
            short[] sarray = (short[])page.array;
            ir = (int)(r*Short.MAX_VALUE); ig = (int)(g*Short.MAX_VALUE); ib = (int)(b*Short.MAX_VALUE); ia = (comps>3?(int)(a*Short.MAX_VALUE):Short.MAX_VALUE);
            if (sample>0) {
                ir+= sarray[ptr]; ig+= sarray[ptr+1]; ib+= sarray[ptr+2];
                if (comps>3) ia+= sarray[ptr+3];
            }
            if (ia<0) ia=0; if (ia>Short.MAX_VALUE) ia=Short.MAX_VALUE;
            if (ir<0) ir=0; if (ir>Short.MAX_VALUE) ir=Short.MAX_VALUE;
            if (ig<0) ig=0; if (ig>Short.MAX_VALUE) ig=Short.MAX_VALUE;
            if (ib<0) ib=0; if (ib>Short.MAX_VALUE) ib=Short.MAX_VALUE;
            sarray[ptr] = (short)ir; sarray[ptr+1] = (short)ig; sarray[ptr+2] = (short)ib;
            if (comps>3) sarray[ptr+3] = (short)ia;
            break;
          case FLOAT:
            float[] farray = (float[])page.array;
            if (sample>0) {
                r+= farray[ptr]; g+= farray[ptr+1]; b+= farray[ptr+2];
                if (comps>3) a+= farray[ptr+3];
            }
            farray[ptr] = (float)r; farray[ptr+1] = (float)g; farray[ptr+2] = (float)b;
            if (comps>3) farray[ptr+3] = (float)a;
            break;
          case DOUBLE:
            double[] darray = (double[])page.array;
            if (sample>0) {
                r+= darray[ptr]; g+= darray[ptr+1]; b+= darray[ptr+2];
                if (comps>3) a+= darray[ptr+3];
            }
            darray[ptr] = r; darray[ptr+1] = g; darray[ptr+2] = b;
            if (comps>3) darray[ptr+3] = a;
            break;                
        }
    }    
    /**
     * Same steps as process(double,double,double,double), but through the cache's getX and putX
     * accessors instead of the _new ones.
     */
    public void process_old(double a, double r, double g, double b) throws IOException {
        int ir,ig,ib,ia=0;
        int slot = (x+ofx+y*width)*comps;
        if (cache==null) {
            int cacheType = type; if (type==INT) cacheType=PagedArray.BYTE; if (type==LONG) cacheType=PagedArray.SHORT;
            pageSize = (int)count * comps;
            cache = new PagedArray(cacheType, maxCache, pageSize,cacheDir);
            System.out.println("PixelSampleStream: cache.pageSize="+cache.pageSize()+"; cacheSize="+cache.cacheSize());
        }
        r/=maxSample; g/=maxSample; b/=maxSample; a/=maxSample;
        switch(type) {
          case BYTE:
          case INT:
            ir = (int)(r*255); ig = (int)(g*255); ib = (int)(b*255); ia = (comps>3?(int)(a*255):0xFF);
            if (sample>0) { //more than one sample: add onto the cached value
                ir+= cache.getByte(slot); ig+= cache.getByte(slot+1); ib+= cache.getByte(slot+2);
                if (comps>3) ia+= cache.getByte(slot+3);
            }
            if (ia<0) ia=0; if (ia>0xFF) ia=0xFF;
            if (ir<0) ir=0; if (ir>0xFF) ir=0xFF;
            if (ig<0) ig=0; if (ig>0xFF) ig=0xFF;
            if (ib<0) ib=0; if (ib>0xFF) ib=0xFF;
            cache.putByte(slot,ir); cache.putByte(slot+1,ig); cache.putByte(slot+2,ib);
            if (comps > 3) cache.putByte(slot+3,ia);
            break;                
          case SHORT:
          case LONG:
            ir = (int)(r*Short.MAX_VALUE); ig = (int)(g*Short.MAX_VALUE); ib = (int)(b*Short.MAX_VALUE); ia = (comps>3?(int)(a*Short.MAX_VALUE):Short.MAX_VALUE);
            if (sample>0) { //more than one sample: add onto the cached value
                ir+= cache.getShort(slot); ig+= cache.getShort(slot+1); ib+= cache.getShort(slot+2);
                if (comps>3) ia+= cache.getShort(slot+3);
            }
            if (ia<0) ia=0; if (ia>Short.MAX_VALUE) ia=Short.MAX_VALUE;
            if (ir<0) ir=0; if (ir>Short.MAX_VALUE) ir=Short.MAX_VALUE;
            if (ig<0) ig=0; if (ig>Short.MAX_VALUE) ig=Short.MAX_VALUE;
            if (ib<0) ib=0; if (ib>Short.MAX_VALUE) ib=Short.MAX_VALUE;
            cache.putShort(slot,ir); cache.putShort(slot+1,ig); cache.putShort(slot+2,ib);
            if (comps>3) cache.putShort(slot+3,ia);
            break;
          case FLOAT:
            if (sample>0) { //more than one sample
                r+= cache.getFloat(slot); g+= cache.getFloat(slot+1); b+= cache.getFloat(slot+2);
                if (comps>3) a+= cache.getFloat(slot+3);
            }
            cache.putFloat(slot,(float)r); cache.putFloat(slot+1,(float)g); cache.putFloat(slot+2,(float)b);
            if (comps>3) cache.putFloat(slot+3,(float)a);
            break;
          case DOUBLE:
            if (sample>0) {
                r+= cache.getDouble(slot); g+= cache.getDouble(slot+1); b+= cache.getDouble(slot+2);
                if (comps>3) a+= cache.getDouble(slot+3);
            }
            cache.putDouble(slot,r); cache.putDouble(slot+1,g); cache.putDouble(slot+2,b);
            if (comps>3) cache.putDouble(slot+3,a);
            break;                
        }
    }    
    /**
     * The accumulation step for every other process overload; the result stays in the cache until
     * end writes the average.
     */
    public void process(double a, double r, double g, double b) throws IOException {
        int ir,ig,ib,ia=0;
        // Element index of the pixel's first component: x 10, ofx 0, y 2, width 100 and comps 4
        // give (10+200)*4 = 840 for red, with green, blue and alpha at 841 to 843.
        int slot = (x+ofx+y*width)*comps;
        if (cache==null) {
            int cacheType = type; if (type==INT) cacheType=PagedArray.BYTE; if (type==LONG) cacheType=PagedArray.SHORT;
            pageSize = (int)count * comps;
            cache = new PagedArray(cacheType, maxCache, pageSize,cacheDir);
            System.out.println("PixelSampleStream: cache.pageSize="+cache.pageSize()+"; cacheSize="+cache.cacheSize());
        }
        // Dividing before adding makes the sum over maxSample passes the mean. With maxSample 4
        // and red 1.0 each pass, each pass adds (int)(0.25*255) = 63, so the byte after four
        // passes holds 252.
        r/=maxSample; g/=maxSample; b/=maxSample; a/=maxSample;
        switch(type) {
          case BYTE:
          case INT:
            // Without a fourth component alpha defaults to full, but it is stored only when comps
            // > 3.
            ir = (int)(r*255); ig = (int)(g*255); ib = (int)(b*255); ia = (comps>3?(int)(a*255):0xFF);
            if (sample>0) { //more than one sample: add onto the cached value
                ir+= cache.getByte_new(slot)&0xFF; ig+= cache.getByte_new(slot+1)&0xFF; ib+= cache.getByte_new(slot+2)&0xFF;
                if (comps>3) ia+= cache.getByte_new(slot+3)&0xFF;
            }
            // Clamped to 0..255 before storing, so a sum outside that range saturates.
            if (ia<0) ia=0; if (ia>0xFF) ia=0xFF;
            if (ir<0) ir=0; if (ir>0xFF) ir=0xFF;
            if (ig<0) ig=0; if (ig>0xFF) ig=0xFF;
            if (ib<0) ib=0; if (ib>0xFF) ib=0xFF;
            cache.putByte_new(slot,ir); cache.putByte_new(slot+1,ig); cache.putByte_new(slot+2,ib);
            if (comps > 3) cache.putByte_new(slot+3,ia);
            break;                
          case SHORT:
          case LONG:
            // Shorts are scaled by 32767, the divisor end uses when reading them back.
            ir = (int)(r*Short.MAX_VALUE); ig = (int)(g*Short.MAX_VALUE); ib = (int)(b*Short.MAX_VALUE); ia = (comps>3?(int)(a*Short.MAX_VALUE):Short.MAX_VALUE);
            if (sample>0) { //more than one sample: add onto the cached value
                // No mask is needed here: stored shorts are clamped to 0..32767 below, so their
                // sign bit is never set.
                ir+= cache.getShort_new(slot); ig+= cache.getShort_new(slot+1); ib+= cache.getShort_new(slot+2);
                if (comps>3) ia+= cache.getShort_new(slot+3);
            }
            if (ia<0) ia=0; if (ia>Short.MAX_VALUE) ia=Short.MAX_VALUE;
            if (ir<0) ir=0; if (ir>Short.MAX_VALUE) ir=Short.MAX_VALUE;
            if (ig<0) ig=0; if (ig>Short.MAX_VALUE) ig=Short.MAX_VALUE;
            if (ib<0) ib=0; if (ib>Short.MAX_VALUE) ib=Short.MAX_VALUE;
            cache.putShort_new(slot,ir); cache.putShort_new(slot+1,ig); cache.putShort_new(slot+2,ib);
            if (comps>3) cache.putShort_new(slot+3,ia);
            break;
          // Float and double sums are neither scaled nor clamped, so they stay in the units of the
          // input.
          case FLOAT:
            if (sample>0) { //more than one sample
                r+= cache.getFloat_new(slot); g+= cache.getFloat_new(slot+1); b+= cache.getFloat_new(slot+2);
                if (comps>3) a+= cache.getFloat_new(slot+3);
            }
            cache.putFloat_new(slot,(float)r); cache.putFloat_new(slot+1,(float)g); cache.putFloat_new(slot+2,(float)b);
            if (comps>3) cache.putFloat_new(slot+3,(float)a);
            break;
          case DOUBLE:
            if (sample>0) {
                r+= cache.getDouble_new(slot); g+= cache.getDouble_new(slot+1); b+= cache.getDouble_new(slot+2);
                if (comps>3) a+= cache.getDouble_new(slot+3);
            }
            cache.putDouble_new(slot,r); cache.putDouble_new(slot+1,g); cache.putDouble_new(slot+2,b);
            if (comps>3) cache.putDouble_new(slot+3,a);
            break;                
        }
    }    
    public void process(int[] array, int start, int len) throws IOException {
        int max = start+len;
        // ofx starts at start, so array[i] is written to column x+i: with start 5 and len 3 the
        // elements land at x+5 to x+7.
        ofx = start;
        while (ofx<max) {
              process(array[ofx]);
              ++ofx;
        }
        ofx=0;
    }        
    public void process(float[][] array, int start, int len) throws IOException {
        int max = start+len;
        ofx = start;
        while (ofx<max) {
            // Planar layout: array[0..2] hold red, green and blue and array[3] alpha, one entry
            // per column.
            process(array[3][ofx],array[0][ofx],array[1][ofx],array[2][ofx]);
            ++ofx;
        }        
        ofx=0;
    }    
    public void process(double[][] array, int start, int len) throws IOException {
        int max = start+len;
        ofx = start;
        while (ofx<max) {
            process(array[3][ofx],array[0][ofx],array[1][ofx],array[2][ofx]);
            ++ofx;
        }        
        ofx=0;
    }    
}
