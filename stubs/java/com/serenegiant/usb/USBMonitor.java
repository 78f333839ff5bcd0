// Stand-in for the USB camera library's USBMonitor, which no registry here serves: only the two
// types that the app's Java peer USBMonitor_OnDeviceConnectListenerImplementor uses.
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;

public final class USBMonitor {

	/** The callbacks of USB device events. */
	public interface OnDeviceConnectListener {
		void onAttach(UsbDevice device);

		void onDetach(UsbDevice device);

		/**
		 * Here ctrlBlock lacks the library's members.
		 */
		void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

		void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

		void onCancel(UsbDevice device);
	}

	/** The handle of an opened device that the library hands to onConnect and onDisconnect. */
	public static final class UsbControlBlock {
	}
}
