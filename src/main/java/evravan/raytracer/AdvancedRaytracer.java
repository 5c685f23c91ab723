/*
 * Extends the raytracer so a render can also be streamed row by row to a PixelOutputStream as up
 * to six sub-streams: final pixels, diffuse, specular, depth, error and object index.
 * Configuration fills streamId, which maps each STREAM_ constant to a sub-stream number, or to -1
 * to leave that stream off. render stores the scene, camera, Tile region and stream, allocates
 * one-row buffers for the enabled streams and starts the render thread. recordPixel and streamRow
 * fill and emit one row at a time. finish closes the stream, drops the render state and hands any
 * image to the listener.
 */
package evravan.raytracer;

import evravan.Camera;
import evravan.RenderListener;
import evravan.Scene;
import evravan.image.ComplexImage;
import evravan.object.SceneCamera;

import buoy.widget.Widget;

import java.awt.Dimension;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nik777.aoi.rendering.AdvancedRenderer;
import nik777.aoi.rendering.PixelOutputStream;
import nik777.aoi.rendering.Tile;

public class AdvancedRaytracer extends Raytracer implements AdvancedRenderer {
    protected Tile region;
    protected PixelOutputStream out;
    /**
     * streamId[k] is the sub-stream number used on out for stream k (STREAM_PIXEL to
     * STREAM_OBJECT), or -1 to skip it; its length comes from streamName, one slot per name.
     */
    protected int pixCount, streamId[] = new int[streamName.length];
    /**
     * Per-row object indices for the object stream, rebuilt from objectImage on each row before it
     * is written.
     */
    protected int objectIndex[];
    protected float diffuseImage[], specularImage[];
    /**
     * Maps each scene object to its position in the scene, used to turn objectImage entries into
     * indices.
     */
    protected HashMap objectMap;
    
    /**
     * Display names in STREAM_ order, exported through getConfiguration together with streamId.
     */
    public static final String streamName[] = {
        "Pixel", "Diffuse", "Specular", "ZBuffer", "Error", "Object",
    };

    
    public AdvancedRaytracer() {
        super();
        // Every stream starts disabled, so nothing is streamed until setConfiguration assigns
        // sub-stream numbers.
        for(int i = 0; i < streamId.length; i++) streamId[i] = -1;
    }
    
    public String getName() {
        return "Advanced Raytracer";
    }
    
    /**
     * Sets up all per-render state and returns as soon as the render thread has started; isRunning
     * stays true until finish clears renderThread. Stream buffers are allocated only for streamId
     * entries that are 0 or more, so streamId must be configured before this call.
     */
    public void render(Scene scene, Camera camera, Tile region,
            SceneCamera cam, PixelOutputStream out, RenderListener listener) {
        Dimension dim = camera.getSize();
        this.listener = listener;
        theScene = scene;
        theCamera = camera;
        // Without a scene camera there is no depth of field, and focus is at the camera's distance
        // to the screen.
        if(cam == null) {
            depthOfField = 0.0;
            focalDist = camera.getDistToScreen();
        }
        else {
            depthOfField = cam.getDepthOfField();
            focalDist = cam.getFocalDistance();
        }
        this.region = region;
        this.out = out;
        time = scene.getTime();
        width = dim.width;
        height = dim.height;
        pixel = new int[1];
        // Each buffer holds a single row of width samples; floatImage has four channel arrays for
        // that row.
        floatImage = new float [4][width];
        imageSource = new MemoryImageSource(1, 1, pixel, 0, 1);
        if(streamId[STREAM_DIFFUSE] >= 0) diffuseImage = new float[width];
        if(streamId[STREAM_SPECULAR] >= 0) specularImage = new float[width];
        if(streamId[STREAM_DEPTH] >= 0) depthImage = new float[width];
        if(streamId[STREAM_ERROR] >= 0) errorImage = new float[width];
        if(streamId[STREAM_OBJECT] >= 0) {
            objectIndex = new int[width];
            objectMap = new HashMap(scene.getNumObjects());
            // Filling from the last object down means that if one object appears at two positions,
            // the lower index is kept, because its put comes last.
            for(int i = scene.getNumObjects() - 1; i >= 0; i--)
                objectMap.put(scene.getObject(i), new Integer(i));
        }
        pixCount = 0;
        renderThread = new Thread(this, "Raytracer main thread");
        renderThread.start();
    }
    
    public boolean isRunning() {
        return renderThread != null;
    }

    public Widget getConfigPanel() {
        Widget result = super.getConfigPanel();
        filterBox.setEnabled(false);
        return result;
    }
    
    public Map getConfiguration() {
        Map result = super.getConfiguration();
        // The live streamId array is put in the map, so a caller that changes its entries changes
        // this renderer's streams directly.
        result.put("streamId", streamId);
        result.put("streamName", streamName);
        return result;
    }
    
    public void setConfiguration(String property, Object value) {
        if(property.equals("streamId")) {
            // Passing back the same array does nothing. Otherwise at most streamId.length entries
            // are copied: a 4-element array updates streams 0 to 3 and leaves the error and object
            // entries as they were.
            if(value != streamId) {
                int len = Math.min(((int[])value).length, streamId.length);
                System.arraycopy((int[])value, 0, streamId, 0, len);
            }
        }
        else if(property.startsWith("stream.")) {
            // A property such as "stream.depth" with Integer 2 sets streamId[STREAM_DEPTH] to 2;
            // only the suffix picks the entry, and an unknown suffix changes nothing.
            if(property.endsWith(".pixel")) streamId[STREAM_PIXEL] = ((Integer)value).intValue();
            if(property.endsWith(".diffuse")) streamId[STREAM_DIFFUSE] = ((Integer)value).intValue();
            if(property.endsWith(".specular")) streamId[STREAM_SPECULAR] = ((Integer)value).intValue();
            if(property.endsWith(".depth")) streamId[STREAM_DEPTH] = ((Integer)value).intValue();
            if(property.endsWith(".error")) streamId[STREAM_ERROR] = ((Integer)value).intValue();
            if(property.endsWith(".object")) streamId[STREAM_OBJECT] = ((Integer)value).intValue();
        }
        else super.setConfiguration(property, value);
    }
    
    // While streaming, every row is collected in row 0 of the buffers.
    protected void recordPixel(int x, int y, PixelInfo pix) {
        // Without a stream, the real row y is passed on unchanged.
        super.recordPixel(x, out == null ? y : 0, pix);
    }
    
    /**
     * Writes the row held in row 0 as row y of every enabled sub-stream, writing each stream's
     * header first, once, while out has not started. Does nothing when no stream was given.
     */
    protected void streamRow(int y) {
        if(out == null) return;
        try {
            // Header parameters per sub-stream: the sample type, the component count, the width and
            // the height.
            if(!out.isStarted()) {
                // Alpha is included only with a transparent background, and FLOAT samples are used
                // for HDR output, INT otherwise.
                int comps = transparentBackground ? 4 : 3;
                int pixType = generateHDR ? PixelOutputStream.FLOAT : PixelOutputStream.INT;
                out.begin();
                if(streamId[STREAM_PIXEL] >= 0) {
                    int sub = streamId[STREAM_PIXEL];
                    out.writeParam(sub, PixelOutputStream.PARAM_TYPE, pixType);
                    out.writeParam(sub, PixelOutputStream.PARAM_COMPS, comps);
                    out.writeParam(sub, PixelOutputStream.PARAM_WIDTH, width);
                    out.writeParam(sub, PixelOutputStream.PARAM_HEIGHT, height);
                }
                else System.out.println("AdvancedRenderer.recordPixel:PIXEL_STREAM is not set!");
                if(streamId[STREAM_DIFFUSE] >= 0) {
                    int sub = streamId[STREAM_DIFFUSE];
                    out.writeParam(sub, PixelOutputStream.PARAM_TYPE, pixType);
                    out.writeParam(sub, PixelOutputStream.PARAM_COMPS, comps);
                    out.writeParam(sub, PixelOutputStream.PARAM_WIDTH, width);
                    out.writeParam(sub, PixelOutputStream.PARAM_HEIGHT, height);
                }
                if(streamId[STREAM_SPECULAR] >= 0) {
                    int sub = streamId[STREAM_SPECULAR];
                    out.writeParam(sub, PixelOutputStream.PARAM_TYPE, pixType);
                    out.writeParam(sub, PixelOutputStream.PARAM_COMPS, comps);
                    out.writeParam(sub, PixelOutputStream.PARAM_WIDTH, width);
                    out.writeParam(sub, PixelOutputStream.PARAM_HEIGHT, height);
                }
                if(streamId[STREAM_DEPTH] >= 0) {
                    int sub = streamId[STREAM_DEPTH];
                    // Depth and error are single-component FLOAT samples to match their float row
                    // buffers; object indices are single-component INT samples.
                    out.writeParam(sub, PixelOutputStream.PARAM_TYPE, PixelOutputStream.FLOAT);
                    out.writeParam(sub, PixelOutputStream.PARAM_COMPS, 1L);
                    out.writeParam(sub, PixelOutputStream.PARAM_WIDTH, width);
                    out.writeParam(sub, PixelOutputStream.PARAM_HEIGHT, height);
                }
                if(streamId[STREAM_ERROR] >= 0) {
                    int sub = streamId[STREAM_ERROR];
                    out.writeParam(sub, PixelOutputStream.PARAM_TYPE, PixelOutputStream.FLOAT);
                    out.writeParam(sub, PixelOutputStream.PARAM_COMPS, 1L);
                    out.writeParam(sub, PixelOutputStream.PARAM_WIDTH, width);
                    out.writeParam(sub, PixelOutputStream.PARAM_HEIGHT, height);
                }
                if(streamId[STREAM_OBJECT] >= 0) {
                    int sub = streamId[STREAM_OBJECT];
                    out.writeParam(sub, PixelOutputStream.PARAM_TYPE, PixelOutputStream.INT);
                    out.writeParam(sub, PixelOutputStream.PARAM_COMPS, 1L);
                    out.writeParam(sub, PixelOutputStream.PARAM_WIDTH, width);
                    out.writeParam(sub, PixelOutputStream.PARAM_HEIGHT, height);
                }
            }
            // Row parameters: X is always 0, Y is the row y, and COUNT is the width, followed by
            // width samples.
            if(streamId[STREAM_PIXEL] >= 0) {
                int sub = streamId[STREAM_PIXEL];
                out.writeParam(sub, PixelOutputStream.PARAM_X, 0L);
                out.writeParam(sub, PixelOutputStream.PARAM_Y, y);
                out.writeParam(sub, PixelOutputStream.PARAM_COUNT, width);
                out.write(sub, floatImage, 0, width);
            }
            if(streamId[STREAM_DIFFUSE] >= 0) {
                int sub = streamId[STREAM_DIFFUSE];
                out.writeParam(sub, PixelOutputStream.PARAM_X, 0L);
                out.writeParam(sub, PixelOutputStream.PARAM_Y, y);
                out.writeParam(sub, PixelOutputStream.PARAM_COUNT, width);
                out.write(sub, diffuseImage, 0, width);
            }
            if(streamId[STREAM_SPECULAR] >= 0) {
                int sub = streamId[STREAM_SPECULAR];
                out.writeParam(sub, PixelOutputStream.PARAM_X, 0L);
                out.writeParam(sub, PixelOutputStream.PARAM_Y, y);
                out.writeParam(sub, PixelOutputStream.PARAM_COUNT, width);
                out.write(sub, specularImage, 0, width);
            }
            if(streamId[STREAM_DEPTH] >= 0) {
                int sub = streamId[STREAM_DEPTH];
                out.writeParam(sub, PixelOutputStream.PARAM_X, 0L);
                out.writeParam(sub, PixelOutputStream.PARAM_Y, y);
                out.writeParam(sub, PixelOutputStream.PARAM_COUNT, width);
                out.write(sub, depthImage, 0, width);
            }
            if(streamId[STREAM_ERROR] >= 0) {
                int sub = streamId[STREAM_ERROR];
                out.writeParam(sub, PixelOutputStream.PARAM_X, 0L);
                out.writeParam(sub, PixelOutputStream.PARAM_Y, y);
                out.writeParam(sub, PixelOutputStream.PARAM_COUNT, width);
                out.write(sub, errorImage, 0, width);
            }
            if(streamId[STREAM_OBJECT] >= 0) {
                int sub = streamId[STREAM_OBJECT];
                out.writeParam(sub, PixelOutputStream.PARAM_X, 0L);
                out.writeParam(sub, PixelOutputStream.PARAM_Y, y);
                out.writeParam(sub, PixelOutputStream.PARAM_COUNT, width);
                // Objects become their scene index through objectMap, and pixels with no object
                // are written as -1.
                for(int i = 0; i < width; i++)
                {
                    Object obj = objectImage[i];
                    objectIndex[i] = (obj != null ? ((Integer)objectMap.get(obj)).intValue() : -1);
                }
                out.write(sub, objectIndex, 0, width);
            }
        }
        catch(IOException e) {
            // IOException is not declared by this method, so it is rethrown unchecked and reaches
            // whoever called streamRow.
            System.out.println("AdvancedRaytracer: stream error: " + e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Closes the stream, releases scene and buffer references, then reports the result. The
     * listener is read into rl before anything is cleared, and imageComplete is called last, with
     * a ComplexImage copy of img, or null when img is null.
     */
    protected void finish() {
        if(out != null) {
            // Only logs whether the stream reports itself full; the message for a partial stream
            // gives its total and its width times height.
            if(out.isFull())
                System.out.println("AdvancedRaytracer.finish: out is full");
            else
                System.out.println("AdvancedRaytracer.finish: out is not full: total=" + out.getTotal() + "; area=" + (out.getWidth() * out.getHeight()));
            try {
                // Buffered data is flushed before end, and out is set to null afterwards so a
                // repeated finish skips the stream.
                out.flush();
                out.end();
            }
            catch(IOException ioe) { System.out.println("AdvancedRaytracer.finish: exception " + ioe); }
            out = null;
        }
        sceneObject = null;
        light = null;
        rootNode = null;
        cameraNode = null;
        lightNode = null;
        theScene = null;
        theCamera = null;
        envMapping = null;
        renderThread = null;
        globalMap = null;
        causticsMap = null;
        volumeMap = null;
        RenderListener rl = listener;
        ComplexImage im = img != null ? new ComplexImage(img) : null;
        // Channel data is copied into the image only when a listener will receive it, and listener
        // is cleared only in that case.
        if(im != null && rl != null) {
            if(floatImage != null) {
                im.setComponentValues(4, floatImage[0]);
                im.setComponentValues(2, floatImage[1]);
                im.setComponentValues(1, floatImage[2]);
                im.setComponentValues(8, floatImage[3]);
            }
            if(depthImage != null) im.setComponentValues(16, depthImage);
            listener = null;
        }
        img = null;
        imageSource = null;
        pixel = null;
        floatImage = null;
        depthImage = errorImage = null;
        objectImage = null;
        System.gc();
        if(rl != null) rl.imageComplete(im);
    }
}
