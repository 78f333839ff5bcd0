/*
 * Forwards USB device events (attach, cancel, connect, detach, disconnect) from the Java listener
 * interface to a managed implementation in the Mono runtime. Each public callback passes its
 * arguments unchanged to a private native method whose body lives in managed code. The static
 * block registers that native method table once, when the class loads, so the methods are bound
 * before any callback can run. The constructor then activates the matching managed peer, and the
 * reference list keeps Java objects alive on that peer's behalf.
 */
package mono.com.serenegiant.usb;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class USBMonitor_OnDeviceConnectListenerImplementor
	extends Object
	implements
		IGCUserPeer,
		com.serenegiant.usb.USBMonitor.OnDeviceConnectListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry pairs a native method name and its JNI signature with a
		// managed handler getter and the type in the named assembly that supplies it; the trailing
		// empty string just closes the concatenation.
		__md_methods = 
			"n_onAttach:(Landroid/hardware/usb/UsbDevice;)V:GetOnAttach_Landroid_hardware_usb_UsbDevice_Handler:Com.Serenegiant.Usb.USBMonitor/IOnDeviceConnectListenerInvoker, UVCCameraCommon\n" +
			"n_onCancel:(Landroid/hardware/usb/UsbDevice;)V:GetOnCancel_Landroid_hardware_usb_UsbDevice_Handler:Com.Serenegiant.Usb.USBMonitor/IOnDeviceConnectListenerInvoker, UVCCameraCommon\n" +
			"n_onConnect:(Landroid/hardware/usb/UsbDevice;Lcom/serenegiant/usb/USBMonitor$UsbControlBlock;Z)V:GetOnConnect_Landroid_hardware_usb_UsbDevice_Lcom_serenegiant_usb_USBMonitor_UsbControlBlock_ZHandler:Com.Serenegiant.Usb.USBMonitor/IOnDeviceConnectListenerInvoker, UVCCameraCommon\n" +
			"n_onDetach:(Landroid/hardware/usb/UsbDevice;)V:GetOnDetach_Landroid_hardware_usb_UsbDevice_Handler:Com.Serenegiant.Usb.USBMonitor/IOnDeviceConnectListenerInvoker, UVCCameraCommon\n" +
			"n_onDisconnect:(Landroid/hardware/usb/UsbDevice;Lcom/serenegiant/usb/USBMonitor$UsbControlBlock;)V:GetOnDisconnect_Landroid_hardware_usb_UsbDevice_Lcom_serenegiant_usb_USBMonitor_UsbControlBlock_Handler:Com.Serenegiant.Usb.USBMonitor/IOnDeviceConnectListenerInvoker, UVCCameraCommon\n" +
			"";
		// Runs once per class load, before any instance exists, so calls to the n_ methods resolve
		// to their managed handlers.
		mono.android.Runtime.register ("Com.Serenegiant.Usb.USBMonitor+IOnDeviceConnectListenerImplementor, UVCCameraCommon", USBMonitor_OnDeviceConnectListenerImplementor.class, __md_methods);
	}
	
	public USBMonitor_OnDeviceConnectListenerImplementor () { 
		super ();
		// The check fails for subclass instances, so this constructor activates the managed peer
		// only when this exact class is instantiated.
		if (getClass () == USBMonitor_OnDeviceConnectListenerImplementor.class)
			TypeManager.Activate ("Com.Serenegiant.Usb.USBMonitor+IOnDeviceConnectListenerImplementor, UVCCameraCommon", "", this, new java.lang.Object[] { });
	}
	
	public void onAttach (android.hardware.usb.UsbDevice device)
	{
		n_onAttach (device);
	}
	
	private native void n_onAttach (android.hardware.usb.UsbDevice p0);
	
	public void onCancel (android.hardware.usb.UsbDevice device)
	{
		n_onCancel (device);
	}
	
	private native void n_onCancel (android.hardware.usb.UsbDevice p0);
	
	/**
	 * The block and flag are passed through untouched; what the flag means is decided on the
	 * managed side.
	 */
	public void onConnect (android.hardware.usb.UsbDevice device, com.serenegiant.usb.USBMonitor.UsbControlBlock block, boolean flag)
	{
		n_onConnect (device, block, flag);
	}
	
	private native void n_onConnect (android.hardware.usb.UsbDevice p0, com.serenegiant.usb.USBMonitor.UsbControlBlock p1, boolean p2);
	
	public void onDetach (android.hardware.usb.UsbDevice device)
	{
		n_onDetach (device);
	}
	
	private native void n_onDetach (android.hardware.usb.UsbDevice p0);
	
	public void onDisconnect (android.hardware.usb.UsbDevice device, com.serenegiant.usb.USBMonitor.UsbControlBlock block)
	{
		n_onDisconnect (device, block);
	}
	
	private native void n_onDisconnect (android.hardware.usb.UsbDevice p0, com.serenegiant.usb.USBMonitor.UsbControlBlock p1);
	
	/**
	 * Holds strong references for the managed peer so those Java objects stay reachable while it
	 * needs them; it is created lazily on the first add.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	/**
	 * Empties the list but keeps it allocated, and does nothing if no reference was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
