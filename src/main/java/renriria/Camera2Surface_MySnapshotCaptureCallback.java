/*
 * Java peer for a managed camera2 capture callback on the mono.android runtime. Loading the class
 * registers its two native callbacks with Runtime.register, and each constructor asks
 * TypeManager.Activate to build the matching managed object. Every capture event received from
 * camera2 is forwarded unchanged to a native method. refList keeps added Java objects reachable
 * for as long as this peer is.
 */
package renriria;

public class Camera2Surface_MySnapshotCaptureCallback
	extends android.hardware.camera2.CameraCaptureSession.CaptureCallback
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry holds a native method name, its JNI signature and a handler name, separated
		// by colons, one entry per line, with an empty string at the end.
		__md_methods = 
			"n_onCaptureProgressed:(Landroid/hardware/camera2/CameraCaptureSession;Landroid/hardware/camera2/CaptureRequest;Landroid/hardware/camera2/CaptureResult;)V:GetOnCaptureProgressed_Landroid_hardware_camera2_CameraCaptureSession_Landroid_hardware_camera2_CaptureRequest_Landroid_hardware_camera2_CaptureResult_Handler\n" +
			"n_onCaptureCompleted:(Landroid/hardware/camera2/CameraCaptureSession;Landroid/hardware/camera2/CaptureRequest;Landroid/hardware/camera2/TotalCaptureResult;)V:GetOnCaptureCompleted_Landroid_hardware_camera2_CameraCaptureSession_Landroid_hardware_camera2_CaptureRequest_Landroid_hardware_camera2_TotalCaptureResult_Handler\n" +
			"";
		mono.android.Runtime.register ("MyRoomX.Droid.MRCamera2.Camera2Surface+MySnapshotCaptureCallback, MyRoomX.Droid", Camera2Surface_MySnapshotCaptureCallback.class, __md_methods);
	}


	public Camera2Surface_MySnapshotCaptureCallback ()
	{
		super ();
		// Activation runs only when the object's class is exactly this one, so a subclass instance
		// skips it here.
		if (getClass () == Camera2Surface_MySnapshotCaptureCallback.class)
			mono.android.TypeManager.Activate ("MyRoomX.Droid.MRCamera2.Camera2Surface+MySnapshotCaptureCallback, MyRoomX.Droid", "", this, new java.lang.Object[] {  });
	}


	public Camera2Surface_MySnapshotCaptureCallback (Camera2Surface p0)
	{
		super ();
		// The second string names the managed type of the constructor parameter, and p0 is passed
		// as the matching argument.
		if (getClass () == Camera2Surface_MySnapshotCaptureCallback.class)
			mono.android.TypeManager.Activate ("MyRoomX.Droid.MRCamera2.Camera2Surface+MySnapshotCaptureCallback, MyRoomX.Droid", "MyRoomX.Droid.MRCamera2.Camera2Surface, MyRoomX.Droid", this, new java.lang.Object[] { p0 });
	}

	public void onCaptureProgressed (android.hardware.camera2.CameraCaptureSession p0, android.hardware.camera2.CaptureRequest p1, android.hardware.camera2.CaptureResult p2)
	{
		n_onCaptureProgressed (p0, p1, p2);
	}

	private native void n_onCaptureProgressed (android.hardware.camera2.CameraCaptureSession p0, android.hardware.camera2.CaptureRequest p1, android.hardware.camera2.CaptureResult p2);


	public void onCaptureCompleted (android.hardware.camera2.CameraCaptureSession p0, android.hardware.camera2.CaptureRequest p1, android.hardware.camera2.TotalCaptureResult p2)
	{
		n_onCaptureCompleted (p0, p1, p2);
	}

	private native void n_onCaptureCompleted (android.hardware.camera2.CameraCaptureSession p0, android.hardware.camera2.CaptureRequest p1, android.hardware.camera2.TotalCaptureResult p2);


	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use. monodroidClearReferences empties it but keeps it
		// allocated.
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
