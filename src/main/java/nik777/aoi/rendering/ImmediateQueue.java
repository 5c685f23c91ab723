/*
 * Runs each submitted render synchronously on the caller's thread and reports itself as its only
 * queue. The thread field marks a render in progress: submit refuses a second render with a
 * warning, and getActivity reports 1 until the render ends.
 */
package nik777.aoi.rendering;

import aoi.plugin.PluginRegistry;

import evravan.ui.Translate;

import buoy.widget.BFrame;
import buoy.widget.BStandardDialog;

import java.util.ArrayList;
import java.util.Iterator;

import nik777.task.QueueManager;

public class ImmediateQueue implements QueueManager, RenderQueue {

    protected RenderManager manager;
    protected ArrayList renderers;
    protected ArrayList queue;
    protected Thread thread;

    public ArrayList getQueues () {
    	if (queue == null) { 
    		// Built once, and it holds only this object.
    		queue = new ArrayList (1); queue.add (this);
	}
	return queue;
    }

    public String getName  () { return "Immediate"; }
    public float getActivity () { return thread == null ? 0 : 1; }
    public float getSpeed () { return 1; }

    public ArrayList getRenderers () {
	if (renderers == null) {
		// Renderers are collected from the plugin registry on the first call and cached, and later
		// calls return the same list.
		Iterator iter = PluginRegistry.getCanonical().get (AdvancedRenderer.class);
		renderers = new ArrayList (16);
		while (iter.hasNext ()) renderers.add (iter.next ());
	}
	return renderers;
    }

    public void submit (RenderParams par, BFrame parent) {
	// Refuses a new render while one is running instead of waiting for it.
	if (thread != null) {
		BStandardDialog dlg = new BStandardDialog(Translate.text ("queueFull"), Translate.text ("All renderers are currently running"), BStandardDialog.WARNING);
		dlg.showMessageDialog (parent);
		return;
	}
	    
	if (manager == null) manager = new RenderManager();

	thread = Thread.currentThread();
	try { 
		System.out.println ("ImmediateQueue: starting manager");
		// Blocks until the render finishes; exceptions are printed and shown, not propagated.
		manager.startRender (par, parent);
	} catch (Exception e) {
		System.out.println ("ImmediateQueue.submit: "+ e);
		new BStandardDialog(Translate.text ("AdvancedRendering"), e.toString (), BStandardDialog.ERROR).showMessageDialog (parent);
	} finally {
		// Cleared in finally, so a failed render still frees the queue.
		thread = null;
	}
    }
}
