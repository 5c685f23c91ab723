/*
 * Draws incoming pixels into an int array of packed ARGB values whose size may differ from the
 * image, placing each image pixel by per-axis scale factors computed in init. Every other process
 * overload converts its input to 0..255 components and ends in process(int,int,int,int), which
 * finds the view slot, optionally premultiplies by alpha, clamps and packs the value. init reads
 * the view size set by setView and the image width and height, and zeroes the view, so it runs
 * after setView and before the first pixel. While downsample is off, the first pixel written to a
 * view slot stays and later ones mapping there are dropped.
 */
package nik777.aoi.rendering;

import java.io.IOException;

//writes pixels into an ARGB int view array, scaled to the view size
public class PixelViewStream extends PixelOutputStream {
    protected int[] view;
    protected int vwWidth, vwHeight;
    /**
     * Scratch RGBA buffer for process(long); process(float[]) zeroes it after each use.
     */
    protected float[] pixel;
    /**
     * View size over image size per axis: a 200-wide view of an 800-wide image gives 0.25.
     */
    protected float xfrac, yfrac;
    protected boolean premultiply = false, downsample = false;
    
    public PixelViewStream() {
        super();
    }
    
    public PixelViewStream(int[] view, int w, int h) {
        this.setView(view,w,h);
    }
    
    public void setView(Object view, int w, int h) {
        this.view = (int[])view; vwWidth = w; vwHeight = h;
        if (pixel == null) pixel = new float[4];
    }
    
    public void init() throws IOException {
        if (this.view != null) { for (int i = 0; i < this.view.length; ++i) this.view[i] = 0; }
        this.xfrac = (float)this.vwWidth / this.width;        
        // A negative vwHeight takes the height from the array, e.g. 30000 ints at width 200 give
        // 150 rows.
        if (vwHeight < 0) vwHeight = this.view.length / this.vwWidth;
        this.yfrac = (float)this.vwHeight / this.height;        
    }
    
    public void process(int p) { 
	    if (this.view == null) return;
	    int r = (p >> 16) & 0xff;
	    int g = (p >> 8 ) & 0xff;
	    int b = p & 0xff;
        int a = (comps > 3 ? (p >> 24) & 0xff : 0xFF);
	    process(a,r,g,b);
    }
    public void process(long p) {
        if (this.view == null) return;
        pixel[0] = (p >> 32)&0xFFFFL;
        pixel[1]  = (p >> 16)&0xFFFFL;
        pixel[2] = (p &0xFFFFL);
        pixel[3] = (comps > 3 ? (p >>48)&0xFFFFL : 0x7FFFL);
        pixel[0] /= 32767f;
        pixel[1] /= 32767f;
        pixel[2] /= 32767f;
        pixel[3] /= 32767f;
        process(this.pixel);
    }
    public void process(int a, int r, int g, int b) {
	    if (this.view == null) return;
	    // The row is truncated on its own before scaling by vwWidth, so a fraction of a row cannot
	    // shift the column. With both fractions 0.25, vwWidth 200, column 10 and y 7: 2.5 + 1*200
	    // = 202.5, stored at 202.
	    int slot = (int)((this.x + this.ofx) * this.xfrac + ((int)(y*this.yfrac)) * this.vwWidth);
        if (slot >= 0 && slot < this.view.length) {
 	        // init zeroed the view, so 0 marks an unwritten pixel and the first image pixel
 	        // landing here is kept; one that packs to 0 stays open to later writes.
 	        if (this.view[slot] == 0 || this.downsample) {
                // Premultiplying scales by alpha: r 200 with a 128 gives 100.
                if (this.premultiply) { r = r * a / 0xFF; g = g * a / 0xFF; b = b * a / 0xFF; }
                if (this.downsample) {
                    
                }                
                if (a<0) a=0; if (a>0xFF) a=0xFF;
                if (r<0) r=0; if (r>0xFF) r=0xFF;
                if (g<0) g=0; if (g>0xFF) g=0xFF;
                if (b<0) b=0; if (b>0xFF) b=0xFF;                
                this.view[slot] = ((a&0xFF)<<24)+((r&0xFF)<<16)+((g&0xFF)<<8)+(b&0xFF);
		    }	
	    } else {
            System.out.println("PixelView: slot invalid: "+slot+"; x="+this.x+"; y="+this.y+"; xfrac="+this.xfrac+"; yfrac="+this.yfrac+"; vwHeight="+this.vwHeight+"; vwWidth="+this.vwWidth);
        }
    }
    public void process(float[] p) {
	    if (this.view == null) return;
	    int r = (int)(p[0] * 0xFF);
        int g = (int)(p[1] * 0xFF);
	    int b = (int)(p[2] * 0xFF);
        int a = (int)(comps > 3 ? p[3] * 0xFF : 0xFF);
        process(a,r,g,b);
        for (int i = 0; i < p.length; ++i) p[i] = 0;       //clear pixel array for next point
    }
    public void process(double[] p) {
	    if (this.view == null) return;
	    int r = (int)(p[0] * 0xff);
        int g = (int)(p[1] * 0xff);
	    int b = (int)(p[2] * 0xff);
        int a = (int)(comps > 3 ? p[3] * 0xff : 0xff);
        process(a,r,g,b);
        for (int i = 0; i < p.length; ++i) p[i] = 0;       //clear pixel array for next point
    }    
    public void process(float a, float r, float g, float b) throws IOException {
        if (this.view == null) return;
        int ir = (int)(r*0xFF);
	    int ig = (int)(g*0xFF);
	    int ib = (int)(b*0xFF);
        int ia = (int)(comps > 3 ? a * 0xFF : 0xFF);
        process(ia, ir, ig, ib);
    }    
    public void process(double a, double r, double g, double b) throws IOException {
        if (this.view == null) return;
        int ir = (int)(r*0xff);
	    int ig = (int)(g*0xff);
	    int ib = (int)(b*0xff);
        int ia = (int)(comps > 3 ? a * 0xff : 0xff);
        process(ia, ir, ig, ib);
    }    
    public void process(int[] array, int start, int len) throws IOException {
        // ofx counts from 0 and the element is read at start+ofx, so array[start] is drawn at
        // column x.
        ofx = 0;
        while (ofx < len) {
            process(array[start+ofx]);
            ++ofx;
        }
        ofx = 0;
    }    
    public void process(float[][] array,int start, int len) throws IOException {
        ofx = 0;
        while (ofx < len) {
            process(array[3][start+ofx], array[0][start+ofx], array[1][start+ofx], array[2][start+ofx]);
            ofx++;
        }
        ofx = 0;
    }    
    public void process(double[][] array,int start, int len) throws IOException {
        ofx = 0;
        while (ofx < len) {
            process(array[3][start+ofx], array[0][start+ofx], array[1][start+ofx], array[2][start+ofx]);
            ++ofx;
        }
        ofx = 0;
    }
}
