package nik777.aoi.rendering;

import buoy.widget.BFrame;

import java.util.ArrayList;

/** 
 * A named group of renderers to which rendering jobs can be submitted.
 */

public interface RenderQueue {

    public String getName();
    public float getActivity();
    public float getSpeed();
    public ArrayList getRenderers();
    /**
     * Queues a job using the given parameters and parent window.
     */
    public void submit(RenderParams params, BFrame parent);

}
