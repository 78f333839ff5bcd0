/*
 * Checks that each generated peer in the instrumented mono.com and renriria packages forwards its
 * Java callback to the matching n_ method with the arguments it was given. Robolectric swaps those
 * n_ methods for the shadow classes below, and each shadow records the call's name and arguments
 * into the shared static list. The list is emptied before every test. Each test then fires the
 * callbacks in a fixed order and compares the whole recorded list at once, so a missing, extra,
 * reordered or altered call fails it.
 */
package it.zaltanor.visionar.visionarservice;

import static org.junit.Assert.assertEquals;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.USBMonitor;
import it.zaltanor.visionar.visionarservice.glasses.ShadowGlasses;
import mono.com.serenegiant.usb.USBMonitor_OnDeviceConnectListenerImplementor;
import renriria.Camera2Surface;
import renriria.Camera2Surface_MySnapshotCaptureCallback;
import renriria.Camera2Surface_MyStillPictureStateCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The generated peers hand their callbacks to the managed side, which these shadows stand in for. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"mono.com", "renriria"}, shadows = {
        JavaPeersTest.ManagedUsbListener.class, JavaPeersTest.ManagedSnapshotCallback.class,
        JavaPeersTest.ManagedStillPictureCallback.class})
public class JavaPeersTest {
    // Static because Robolectric creates the shadow instances itself, so the tests have no
    // reference to them and this list is the only channel back; entries keep call order.
    static final List<List<Object>> managed = new ArrayList<>();

    // Each call becomes a list of its name followed by its arguments; List.equals compares element
    // by element, so a record equals Arrays.asList("attach", device) only if both the name and
    // every argument match.
    static void call(Object... nameAndArguments) {
        managed.add(Arrays.asList(nameAndArguments));
    }

    // Takes effect only because "mono.com" is listed in instrumentedPackages; without that the
    // real n_ methods would run.
    @Implements(USBMonitor_OnDeviceConnectListenerImplementor.class)
    public static class ManagedUsbListener {
        @Implementation
        protected void n_onAttach(UsbDevice device) {
            call("attach", device);
        }

        @Implementation
        protected void n_onCancel(UsbDevice device) {
            call("cancel", device);
        }

        @Implementation
        protected void n_onConnect(UsbDevice device, USBMonitor.UsbControlBlock block, boolean createNew) {
            // The boolean is autoboxed into the record, so it matches the literal true in the
            // expected list only if the flag arrives unchanged.
            call("connect", device, block, createNew);
        }

        @Implementation
        protected void n_onDetach(UsbDevice device) {
            call("detach", device);
        }

        @Implementation
        protected void n_onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock block) {
            call("disconnect", device, block);
        }
    }

    // The capture and session arguments are dropped, so this test checks only which callbacks
    // arrive and in what order.
    @Implements(Camera2Surface_MySnapshotCaptureCallback.class)
    public static class ManagedSnapshotCallback {
        @Implementation
        protected void n_onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
            call("progressed");
        }

        @Implementation
        protected void n_onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            call("completed");
        }
    }

    @Implements(Camera2Surface_MyStillPictureStateCallback.class)
    public static class ManagedStillPictureCallback {
        @Implementation
        protected void n_onConfigured(CameraCaptureSession session) {
            call("configured");
        }

        @Implementation
        protected void n_onConfigureFailed(CameraCaptureSession session) {
            call("configure failed");
        }
    }

    @Before
    public void clear() {
        // The list is static and lives on between tests in the same JVM, so without this a test
        // would also see the previous test's calls.
        managed.clear();
    }

    @Test
    public void usbMonitorListenerHandsOnItsCallbacksWithTheirArguments() {
        // ShadowGlasses.device builds a real UsbDevice with these vendor and product ids, giving
        // the listener a concrete argument that the assertion can match by equality.
        UsbDevice device = ShadowGlasses.device(0x1234, 0x5678);
        USBMonitor.UsbControlBlock block = new USBMonitor.UsbControlBlock();
        USBMonitor_OnDeviceConnectListenerImplementor listener = new USBMonitor_OnDeviceConnectListenerImplementor();
        listener.onAttach(device);
        listener.onConnect(device, block, true);
        listener.onDisconnect(device, block);
        listener.onDetach(device);
        listener.onCancel(device);
        // This expects exactly five records in this order, each carrying the same device and block
        // objects that were passed in.
        assertEquals(Arrays.asList(Arrays.asList("attach", device), Arrays.asList("connect", device, block, true),
                Arrays.asList("disconnect", device, block), Arrays.asList("detach", device),
                Arrays.asList("cancel", device)), managed);
    }

    @Test
    public void cameraCallbacksHandOnTheirCalls() {
        Camera2Surface surface = new Camera2Surface();
        Camera2Surface_MySnapshotCaptureCallback snapshot = new Camera2Surface_MySnapshotCaptureCallback(surface);
        Camera2Surface_MyStillPictureStateCallback stillPicture = new Camera2Surface_MyStillPictureStateCallback(surface);
        // Nulls are enough here because the camera shadows ignore their arguments.
        snapshot.onCaptureProgressed(null, null, null);
        snapshot.onCaptureCompleted(null, null, null);
        stillPicture.onConfigured(null);
        stillPicture.onConfigureFailed(null);
        assertEquals(Arrays.asList(Arrays.asList("progressed"), Arrays.asList("completed"),
                Arrays.asList("configured"), Arrays.asList("configure failed")), managed);
    }
}
