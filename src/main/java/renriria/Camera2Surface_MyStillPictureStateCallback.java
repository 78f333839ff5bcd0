/*
 * Java peer for a managed camera2 session state callback on the mono.android runtime. Loading the
 * class registers onConfigured and onConfigureFailed as native methods. The constructors activate
 * the managed object through TypeManager.Activate, and both callbacks pass the session on
 * unchanged.
 */
package renriria;

public class Camera2Surface_MyStillPictureStateCallback
	extends android.hardware.camera2.CameraCaptureSession.StateCallback
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onConfigured:(Landroid/hardware/camera2/CameraCaptureSession;)V:GetOnConfigured_Landroid_hardware_camera2_CameraCaptureSession_Handler\n" +
			"n_onConfigureFailed:(Landroid/hardware/camera2/CameraCaptureSession;)V:GetOnConfigureFailed_Landroid_hardware_camera2_CameraCaptureSession_Handler\n" +
			"";
		mono.android.Runtime.register ("MyRoomX.Droid.MRCamera2.Camera2Surface+MyStillPictureStateCallback, MyRoomX.Droid", Camera2Surface_MyStillPictureStateCallback.class, __md_methods);
	}


	public Camera2Surface_MyStillPictureStateCallback ()
	{
		super ();
		// Skipped for subclasses. The empty signature string and empty argument array match this
		// parameterless constructor.
		if (getClass () == Camera2Surface_MyStillPictureStateCallback.class)
			mono.android.TypeManager.Activate ("MyRoomX.Droid.MRCamera2.Camera2Surface+MyStillPictureStateCallback, MyRoomX.Droid", "", this, new java.lang.Object[] {  });
	}


	public Camera2Surface_MyStillPictureStateCallback (Camera2Surface p0)
	{
		super ();
		// Passes p0 together with its managed type name.
		if (getClass () == Camera2Surface_MyStillPictureStateCallback.class)
			mono.android.TypeManager.Activate ("MyRoomX.Droid.MRCamera2.Camera2Surface+MyStillPictureStateCallback, MyRoomX.Droid", "MyRoomX.Droid.MRCamera2.Camera2Surface, MyRoomX.Droid", this, new java.lang.Object[] { p0 });
	}

	public void onConfigured (android.hardware.camera2.CameraCaptureSession p0)
	{
		n_onConfigured (p0);
	}

	private native void n_onConfigured (android.hardware.camera2.CameraCaptureSession p0);


	public void onConfigureFailed (android.hardware.camera2.CameraCaptureSession p0)
	{
		n_onConfigureFailed (p0);
	}

	private native void n_onConfigureFailed (android.hardware.camera2.CameraCaptureSession p0);


	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created on first use. References added here stay reachable until
		// monodroidClearReferences empties the list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}


	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}

	private java.util.ArrayList refList;
}
