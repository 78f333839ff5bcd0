/*
 * Relays connect and disconnect notifications, which carry no arguments, from the Java listener
 * interface to a managed implementation in the Mono runtime. The static block registers both
 * native methods once per class load, the constructor activates the managed peer, and refList
 * keeps objects reachable for that peer.
 */
package mono.it.zaltanor.visionar.visionarservice;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class VisionARService_VisionARListenerImplementor
	extends Object
	implements
		IGCUserPeer,
		it.zaltanor.visionar.visionarservice.VisionARService.VisionARListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Both signatures are ()V, since neither callback takes arguments or returns a value.
		__md_methods = 
			"n_onConnect:()V:GetOnConnectHandler:IT.Zaltanor.Visionar.Visionarservice.VisionARService/IVisionARListenerInvoker, VisionARService\n" +
			"n_onDisconnect:()V:GetOnDisconnectHandler:IT.Zaltanor.Visionar.Visionarservice.VisionARService/IVisionARListenerInvoker, VisionARService\n" +
			"";
		mono.android.Runtime.register ("IT.Zaltanor.Visionar.Visionarservice.VisionARService+IVisionARListenerImplementor, VisionARService", VisionARService_VisionARListenerImplementor.class, __md_methods);
	}
	
	public VisionARService_VisionARListenerImplementor () { 
		super ();
		// Skipped for subclass instances, so only this exact class activates its peer here.
		if (getClass () == VisionARService_VisionARListenerImplementor.class)
			TypeManager.Activate ("IT.Zaltanor.Visionar.Visionarservice.VisionARService+IVisionARListenerImplementor, VisionARService", "", this, new java.lang.Object[] { });
	}
	
	public void onConnect ()
	{
		n_onConnect ();
	}
	
	private native void n_onConnect ();
	
	public void onDisconnect ()
	{
		n_onDisconnect ();
	}
	
	private native void n_onDisconnect ();
	
	/**
	 * Stays null until the first reference is added.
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
