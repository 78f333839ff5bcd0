/*
 * Tests VisionARService through ShadowGlasses, which takes the place of the device's connection.
 * ShadowGlasses records the frame, the register values, the vibration strength and the data rate,
 * and it answers status and version reads. bind creates the service and installs listeners that
 * record events; grant broadcasts the system's answer and idles the main looper; connect does both
 * in turn. The tests cover connecting, unplugging and replugging, drawing text, images and the
 * battery icon, registers and haptics, touchpad polling, IMU scaling, version reads, and FAIL
 * results. ShadowGlasses is reset by its provider after each test, and tearDown destroys the
 * service.
 */
package it.zaltanor.visionar.visionarservice;

import static it.zaltanor.visionar.visionarservice.VisionARService.writeStatus.FAIL;
import static it.zaltanor.visionar.visionarservice.VisionARService.writeStatus.SUCCESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.Toast;

import it.zaltanor.visionar.visionarservice.VisionARService.includeBattery;
import it.zaltanor.visionar.visionarservice.VisionARService.invertBitmap;
import it.zaltanor.visionar.visionarservice.VisionARService.touchpadEvent;
import it.zaltanor.visionar.visionarservice.VisionAR_interface.BatteryArrayValue;
import it.zaltanor.visionar.visionarservice.glasses.ShadowGlasses;
import mono.it.zaltanor.visionar.visionarservice.VisionARService_TouchpadListenerImplementor;
import mono.it.zaltanor.visionar.visionarservice.VisionARService_VisionARListenerImplementor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VisionARServiceTest {
    /**
     * Used as the row stride when indexing the display: pixel (x, y) sits at y * W + x.
     */
    static final int W = ShadowGlasses.WIDTH;
    /**
     * This must equal the action of the service's permission PendingIntent;
     * connectsOnGrantAndFollowsHotPlug finds that intent by this action.
     */
    static final String PERMISSION = "com.zaltanor.erglassdemo.USB_PERMISSION";

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbDevice glasses = ShadowGlasses.device(0x0483, 0xa306);
    /**
     * Records the order of connect and disconnect callbacks, so a duplicated or missing transition
     * shows up in the comparison.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Touchpad events can arrive on a thread other than the test's, so a blocking queue lets the
     * test wait for them with a timeout.
     */
    private final BlockingQueue<touchpadEvent> touches = new LinkedBlockingQueue<>();
    private ServiceController<VisionARService> controller;

    /** What the C# app's managed side receives from the listener peers. */
    static final BlockingQueue<Object> managed = new LinkedBlockingQueue<>();

    @Implements(VisionARService_VisionARListenerImplementor.class)
    public static class ManagedVisionARListener {
        @Implementation
        protected void n_onConnect() {
            managed.add("connect");
        }

        @Implementation
        protected void n_onDisconnect() {
            managed.add("disconnect");
        }
    }

    @Implements(VisionARService_TouchpadListenerImplementor.class)
    public static class ManagedTouchpadListener {
        @Implementation
        protected void n_onKeyChanged(touchpadEvent event) {
            // The event itself is queued so the test can compare the gesture the peer received.
            managed.add(event);
        }
    }

    /** Android's Toast, which can't be made on a thread without a Looper. */
    @Implements(Toast.class)
    public static class LooperBoundToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Plain ShadowToast accepts any thread; this throws as Android does, so a toast made
            // directly on a thread with no Looper would fail tooLongTextShowsToast.
            if (Looper.myLooper() == null) throw new RuntimeException("Can't toast on a thread that has not called Looper.prepare()");
            return ShadowToast.makeText(context, text, duration);
        }
    }

    /** Binds the service as an app does, with the glasses plugged in or not; the system's answer is up to the test. */
    private VisionARService bind(boolean plugged) {
        // With plugged false the USB manager has no device at all; with true it holds permission,
        // but the service still waits for grant.
        if (plugged) shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(glasses, true);
        controller = Robolectric.buildService(VisionARService.class).create();
        // Unlike the example run, this bind intent carries no device extra.
        VisionARService service = ((VisionARService.VARBinder) controller.get().onBind(new Intent())).getService();
        service.setVisionARListener(new VisionARService.VisionARListener() {
            public void onConnect() {
                events.add("connect");
            }

            public void onDisconnect() {
                events.add("disconnect");
            }
        });
        // A method reference is enough because the touchpad listener is implemented here with one
        // method that takes the event.
        service.setTouchpadListener(touches::add);
        return service;
    }

    private VisionARService connect() {
        VisionARService service = bind(true);
        grant(true);
        return service;
    }

    /** The system's answer to the service's permission request. */
    private void grant(boolean granted) {
        // The device extra is added by broadcast.
        broadcast(new Intent(PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, glasses));
        // Delivers the broadcast to the receivers before this returns, so the test can assert on
        // the result immediately.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch on the glasses, then the next status read; gives what reaches {@code listener}. */
    private Object touch(int code, BlockingQueue<?> listener) throws InterruptedException {
        // ShadowGlasses clears the key bytes after one status reply, so each call yields at most
        // one event.
        ShadowGlasses.touch(0, code);
        // Advances the main looper clock by 100 ms; the poll then waits up to 2 s and returns null
        // if nothing arrives, which stopTouchpadStopsTheEvents relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return listener.poll(2, TimeUnit.SECONDS);
    }

    /**
     * Fills the left half with one colour and the right half with another; for example, a width of
     * 838 splits at x = 419.
     */
    private static Bitmap image(int width, int height, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(left);
        canvas.drawRect(0, 0, width / 2f, height, paint);
        paint.setColor(right);
        canvas.drawRect(width / 2f, 0, width, height, paint);
        return bitmap;
    }

    private static int pixel(int x, int y) {
        // The & 0xff masks the signed byte to 0..255, so a lit 255 is not read back as -1.
        return ShadowGlasses.display()[y * W + x] & 0xff;
    }

    /** The 24x38 corner where the battery icon goes. */
    private static byte[] topRight() {
        byte[] display = ShadowGlasses.display();
        byte[] corner = new byte[24 * 38];
        // Copies the last 38 columns of each of the first 24 rows; for row 1 the source offset is
        // 419 + 381 = 800.
        for (int row = 0; row < 24; row++) System.arraycopy(display, row * W + W - 38, corner, row * 38, 38);
        return corner;
    }

    @After
    public void tearDown() {
        // The controller is set only by bind.
        if (controller != null) controller.destroy();
    }

    @Test
    public void connectsOnGrantAndFollowsHotPlug() {
        VisionARService service = connect();
        assertTrue(service.IsConnected());
        // The data rate comes from the first four little-endian bytes of the service's line-coding
        // control transfer.
        assertEquals(1000000, ShadowGlasses.dataRate());
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertFalse(service.IsConnected());
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // An attach on its own does not reconnect; the permission answer has to arrive again.
        grant(true);
        assertTrue(service.IsConnected());
        assertEquals(Arrays.asList("connect", "disconnect", "connect"), events);
        // Only this app can answer the permission request.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Only receivers for the permission action are checked, and each must be registered as
            // not exported.
            if (receiver.intentFilter.hasAction(PERMISSION)) assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags);
        }
        // With FLAG_NO_CREATE, getBroadcast returns null unless a matching PendingIntent already
        // exists, so this proves the service created its request for this action aimed at this
        // package.
        assertTrue(PendingIntent.getBroadcast(context, 0, new Intent(PERMISSION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null);
    }

    @Test
    public void unplugWaitsForTheTouchpadPollInProgress() throws Exception {
        VisionARService service = connect();
        CountDownLatch polling = new CountDownLatch(1);
        BlockingQueue<Object> haptic = new LinkedBlockingQueue<>();
        // The listener holds the poll open for 300 ms and then calls Haptic; SUCCESS means the
        // detach waited for that poll to finish instead of closing the connection under it.
        service.setTouchpadListener(event -> {
            polling.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // If interrupted, nothing is queued, so haptic.poll returns null and the assertion
                // fails.
                return;
            }
            haptic.add(service.Haptic(1));
        });
        service.StartTouchpad();
        ShadowGlasses.touch(0, 0x01);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Ensures the detach below is sent only while the listener is already running.
        assertTrue(polling.await(2, TimeUnit.SECONDS));
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertEquals(SUCCESS, haptic.poll(2, TimeUnit.SECONDS));
        assertFalse(service.IsConnected());
    }

    @Test
    public void attachOfGlassesPluggedInAfterBindingConnects() {
        VisionARService service = bind(false);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        grant(true);
        assertTrue(service.IsConnected());
    }

    @Test
    @Config(instrumentedPackages = "mono.it", shadows = {ManagedVisionARListener.class, ManagedTouchpadListener.class})
    public void listenerPeersHandTheEventsToTheManagedSide() throws InterruptedException {
        managed.clear();
        VisionARService service = bind(true);
        // Replaces the recording listeners from bind with the peers, so events reach the static
        // managed queue instead.
        service.setVisionARListener(new VisionARService_VisionARListenerImplementor());
        service.setTouchpadListener(new VisionARService_TouchpadListenerImplementor());
        grant(true);
        // poll() does not wait, so the connect has to have reached the managed side by the time
        // grant returns.
        assertEquals("connect", managed.poll());
        service.StartTouchpad();
        assertEquals(touchpadEvent.SWIPE_UP, touch(0x40, managed));
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertEquals("disconnect", managed.poll());
    }

    @Test
    public void deniedPermissionStaysDisconnected() {
        VisionARService service = bind(true);
        grant(false);
        assertFalse(service.IsConnected());
        // WriteText reports FAIL instead of drawing when permission was refused, and neither
        // listener event fires.
        assertEquals(FAIL, service.WriteText("x"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void writeTextShowsWhiteTextOnBlack() {
        assertEquals(SUCCESS, connect().WriteText("Hello"));
        int lit = 0;
        for (byte b : ShadowGlasses.display()) if ((b & 0xff) > 128) lit++;
        // More than 50 pixels above 128 means the text was drawn; the top-left and bottom-right
        // corners must stay black.
        assertTrue("lit pixels: " + lit, lit > 50);
        assertEquals(0, pixel(0, 0));
        assertEquals(0, pixel(W - 1, 137));
    }

    @Test
    @Config(shadows = LooperBoundToast.class)
    public void tooLongTextShowsToast() throws Exception {
        char[] text = new char[400];
        Arrays.fill(text, 'W');
        VisionARService service = connect();
        // 400 'W' characters are still reported as SUCCESS, but they produce the "Too long text"
        // toast, which shows once the main looper is idled.
        assertEquals(SUCCESS, service.WriteText(new String(text)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Too long text", ShadowToast.getTextOfLatestToast());
        // from a thread without a Looper, such as the touchpad timer's
        FutureTask<VisionARService.writeStatus> call = new FutureTask<>(() -> service.WriteText(new String(text)));
        new Thread(call).start();
        assertEquals(SUCCESS, call.get(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void writeImgScalesToGreyAndInverts() {
        // The image is twice the display in each direction; red inverts to (0, 255, 255), whose
        // grey is (255*587 + 255*114)/1000 = 178755/1000 = 178, while white inverts to 0.
        Bitmap picture = image(2 * W, 276, Color.RED, Color.WHITE);
        assertEquals(SUCCESS, connect().WriteImg(picture, includeBattery.PLAIN, invertBitmap.INVERT));
        assertEquals((255 * 587 + 255 * 114) / 1000, pixel(50, 130));
        assertEquals(0, pixel(350, 130));
    }

    @Test
    public void imageLitInItsBottomRightCornerIsShown() {
        // The lit bottom-right pixel and the dark bottom-left one show the image's last row and
        // column land on the display unshifted.
        assertEquals(SUCCESS, connect().WriteImg(image(W, 138, Color.BLACK, Color.WHITE)));
        assertEquals(255, pixel(W - 1, 137));
        assertEquals(0, pixel(0, 137));
    }

    @Test
    public void batteryLevelPutsItsIconTopRight() {
        VisionARService service = connect();
        Bitmap black = image(W, 138, Color.BLACK, Color.BLACK);
        BatteryManager battery = context.getSystemService(BatteryManager.class);
        // These levels are read as 90 to the full icon, 60 to 75, 40 to 50, 10 to 25 and 3 to the
        // alert icon, each compared against the whole 24 by 38 corner.
        int[] levels = {90, 60, 40, 10, 3};
        byte[][] icons = {BatteryArrayValue.battery_100, BatteryArrayValue.battery_75,
                BatteryArrayValue.battery_50, BatteryArrayValue.battery_25, BatteryArrayValue.battery_alert};
        for (int i = 0; i < levels.length; i++) {
            shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, levels[i]);
            assertEquals(SUCCESS, service.WriteImg(black, includeBattery.INCLUDE));
            assertArrayEquals("level " + levels[i], icons[i], topRight());
        }
        // A PLAIN write leaves the corner all dark, so the earlier icon must not persist.
        assertEquals(SUCCESS, service.WriteText("", includeBattery.PLAIN));
        assertArrayEquals(new byte[24 * 38], topRight());
    }

    @Test
    public void contrastAndBrightnessReachTheRegisters() {
        VisionARService service = connect();
        assertEquals(SUCCESS, service.Contrast(7));
        assertEquals(SUCCESS, service.Brightness(200));
        // The values arrive through the register command: 0x24 sets contrast and 0x25 sets
        // brightness in ShadowGlasses.
        assertEquals(7, ShadowGlasses.contrast());
        assertEquals(200, ShadowGlasses.brightness());
    }

    @Test
    public void hapticSetsTheVibrationStrength() {
        assertEquals(SUCCESS, connect().Haptic(300));
        // 300 does not fit in one byte; ShadowGlasses reads the strength as two little-endian
        // bytes, so this checks both are sent.
        assertEquals(300, ShadowGlasses.vibration());
    }

    @Test
    public void touchpadReportsEachGesture() throws InterruptedException {
        VisionARService service = connect();
        service.StartTouchpad();
        assertTrue(service.IsTouchpadEnabled());
        // Key codes 0x01, 0x10, 0x20 and 0x40 map in turn to single tap, double tap, swipe down
        // and swipe up.
        assertEquals(touchpadEvent.SINGLE_TAP, touch(0x01, touches));
        assertEquals(touchpadEvent.DOUBLE_TAP, touch(0x10, touches));
        assertEquals(touchpadEvent.SWIPE_DOWN, touch(0x20, touches));
        assertEquals(touchpadEvent.SWIPE_UP, touch(0x40, touches));
    }

    @Test
    public void touchpadPollingComesBackAfterReconnect() throws InterruptedException {
        VisionARService service = connect();
        service.StartTouchpad();
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        grant(true);
        // StartTouchpad is not called again, so polling has to resume by itself after the
        // reconnect.
        assertEquals(touchpadEvent.SINGLE_TAP, touch(0x01, touches));
    }

    @Test
    public void stopTouchpadStopsTheEvents() throws InterruptedException {
        VisionARService service = connect();
        service.StartTouchpad();
        service.StopTouchpad();
        assertFalse(service.IsTouchpadEnabled());
        // The 300 ms wait lets any poll already running finish before the touch below, which must
        // then give nothing within 2 s.
        assertNull(touches.poll(300, TimeUnit.MILLISECONDS)); // a poll already running may end
        assertNull(touch(0x01, touches));
    }

    @Test
    public void startTouchpadWithoutListenerThrows() {
        VisionARService service = connect();
        service.setTouchpadListener(null);
        // Starting with no listener throws and leaves the touchpad disabled.
        assertThrows(VisionARService.MissingTouchapadListenerException.class, service::StartTouchpad);
        assertFalse(service.IsTouchpadEnabled());
    }

    @Test
    public void imuReadsRawAndScaledValues() {
        // The raw reads keep the int16 sign: 0x7f80, -32768 and -129 come back unchanged.
        ShadowGlasses.setImu(400, -2, 300, -200, 0x7f80, -32768, 200, 5, -129);
        VisionARService service = connect();
        int[] acc = new int[3], gyro = new int[3], mag = new int[3];
        assertEquals(SUCCESS, service.GetIMUAccReg(acc));
        assertEquals(SUCCESS, service.GetIMUGyroReg(gyro));
        assertEquals(SUCCESS, service.GetIMUMagReg(mag));
        assertArrayEquals(new int[] {400, -2, 300}, acc);
        assertArrayEquals(new int[] {-200, 0x7f80, -32768}, gyro);
        assertArrayEquals(new int[] {200, 5, -129}, mag);
        float[] scaled = new float[3];
        assertEquals(SUCCESS, service.GetIMUAcc(scaled));
        // The scale factors per raw unit are acceleration 0.0005985687, gyro 0.00013049888 and mag
        // 0.0015259255; for example, the mag Z of -129 gives about -0.1968.
        assertEquals(400 * 0.0005985687F, scaled[0], 1e-6);
        assertEquals(-2 * 0.0005985687F, scaled[1], 1e-6);
        assertEquals(SUCCESS, service.GetIMUGyro(scaled));
        assertEquals(-200 * 0.00013049888F, scaled[0], 1e-6);
        assertEquals(SUCCESS, service.GetIMUMag(scaled));
        assertEquals(-129 * 0.0015259255F, scaled[2], 1e-6);
    }

    @Test
    public void versionsComeFromTheGlasses() {
        // Ten bytes split as protocol {1, 2}, boot {3, 4} and application, which gets the
        // remaining six; the service's own version "3.8" does not come from these bytes.
        ShadowGlasses.setVersion(1, 2, 3, 4, 5, 6, 7, 12, 11, 26);
        VisionARService service = connect();
        byte[] protocol = new byte[2], boot = new byte[2], application = new byte[6];
        String[] own = new String[1];
        assertEquals(SUCCESS, service.GetProtVers(protocol));
        assertEquals(SUCCESS, service.GetBootVers(boot));
        assertEquals(SUCCESS, service.GetApplVers(application));
        assertEquals(SUCCESS, service.GetVisionARServiceVers(own));
        assertArrayEquals(new byte[] {1, 2}, protocol);
        assertArrayEquals(new byte[] {3, 4}, boot);
        assertArrayEquals(new byte[] {5, 6, 7, 12, 11, 26}, application);
        assertEquals("3.8", own[0]);
    }

    @Test
    public void everyCallFailsWhenNothingIsConnected() {
        // With no device plugged in and no grant, every call below returns FAIL.
        VisionARService service = bind(false);
        assertFalse(service.IsConnected());
        assertEquals(FAIL, service.WriteText("x", includeBattery.INCLUDE));
        assertEquals(FAIL, service.WriteImg(image(10, 10, Color.BLACK, Color.BLACK)));
        assertEquals(FAIL, service.Contrast(1));
        assertEquals(FAIL, service.Brightness(1));
        assertEquals(FAIL, service.Haptic(1));
        assertEquals(FAIL, service.GetIMUAcc(new float[3]));
        assertEquals(FAIL, service.GetIMUAccReg(new int[3]));
        assertEquals(FAIL, service.GetProtVers(new byte[2]));
        assertEquals(FAIL, service.GetBootVers(new byte[2]));
        assertEquals(FAIL, service.GetApplVers(new byte[6]));
    }

    @Test
    public void wrongArrayLengthFails() {
        // The required lengths are 3 for IMU arrays, 2 for protocol and boot, 6 for application
        // and 1 for the service's own version; any other length fails even while connected.
        VisionARService service = connect();
        assertEquals(FAIL, service.GetIMUGyro(new float[2]));
        assertEquals(FAIL, service.GetIMUMagReg(new int[4]));
        assertEquals(FAIL, service.GetProtVers(new byte[3]));
        assertEquals(FAIL, service.GetBootVers(new byte[1]));
        assertEquals(FAIL, service.GetApplVers(new byte[5]));
        assertEquals(FAIL, service.GetVisionARServiceVers(new String[0]));
    }
}
