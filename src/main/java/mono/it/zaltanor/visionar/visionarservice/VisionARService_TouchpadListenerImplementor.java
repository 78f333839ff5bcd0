/*
 * Forwards touchpad key-change events from the Java listener interface to a managed implementation
 * in the Mono runtime through the private native method. Class loading registers that method with
 * the runtime, the constructor activates the managed peer, and the reference list keeps Java
 * objects alive for it until cleared.
 */
package mono.it.zaltanor.visionar.visionarservice;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class VisionARService_TouchpadListenerImplementor
	extends Object
	implements
		IGCUserPeer,
		it.zaltanor.visionar.visionarservice.VisionARService.TouchpadListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onKeyChanged:(Lit/zaltanor/visionar/visionarservice/VisionARService$touchpadEvent;)V:GetOnKeyChanged_Lit_zaltanor_visionar_visionarservice_VisionARService_touchpadEvent_Handler:IT.Zaltanor.Visionar.Visionarservice.VisionARService/ITouchpadListenerInvoker, VisionARService\n" +
			"";
		// Registration happens once per class load, so the native call below is bound before any
		// instance can receive an event.
		mono.android.Runtime.register ("IT.Zaltanor.Visionar.Visionarservice.VisionARService+ITouchpadListenerImplementor, VisionARService", VisionARService_TouchpadListenerImplementor.class, __md_methods);
	}
	
	public VisionARService_TouchpadListenerImplementor () { 
		super ();
		// Activation runs only when this exact class is instantiated, not a subclass.
		if (getClass () == VisionARService_TouchpadListenerImplementor.class)
			TypeManager.Activate ("IT.Zaltanor.Visionar.Visionarservice.VisionARService+ITouchpadListenerImplementor, VisionARService", "", this, new java.lang.Object[] { });
	}
	
	public void onKeyChanged (it.zaltanor.visionar.visionarservice.VisionARService.touchpadEvent event)
	{
		n_onKeyChanged (event);
	}
	
	private native void n_onKeyChanged (it.zaltanor.visionar.visionarservice.VisionARService.touchpadEvent p0);
	
	/**
	 * Created on the first added reference; clearing empties it without discarding it.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
