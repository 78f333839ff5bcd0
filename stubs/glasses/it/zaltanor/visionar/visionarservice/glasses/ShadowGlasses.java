// Stand-in for the smart glasses, a device that can't be plugged in here: a Robolectric shadow of
// UsbDeviceConnection that answers the service's transfers as the glasses do (the protocol and
// the USB layout in shared/PROJECT.md), and a factory for the glasses' UsbDevice. Its caller sets
// the IMU values, a touchpad event and the version bytes, and reads what the glasses show and hold.
package it.zaltanor.visionar.visionarservice.glasses;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(UsbDeviceConnection.class)
public class ShadowGlasses {
    public static final int WIDTH = 419;
    public static final int HEIGHT = 138;

    private static final int STATUS = 0x90;
    private static final int VERSION = 0x81;
    private static final int HAPTIC = 0xA2;
    private static final int BITMAP = 0x01;
    private static final int REGISTER = 0x11;

    private static final Map<Integer, ByteArrayOutputStream> received = new HashMap<>();
    private static short[] imu;
    private static byte[] keys;
    private static byte[] version;
    private static byte[] reply;
    private static byte[] display;
    private static int contrast;
    private static int brightness;
    private static int vibration;
    private static int dataRate;

    static {
        reset();
    }

    @Resetter
    public static synchronized void reset() {
        received.clear();
        imu = new short[9];
        keys = new byte[4];
        version = new byte[10];
        reply = null;
        display = new byte[WIDTH * HEIGHT];
        contrast = -1;
        brightness = -1;
        vibration = -1;
        dataRate = -1;
    }

    /** The glasses as plugged in: CDC control, CDC data (bulk 0x03 out, 0x83 in), frame buffer (0x01 out). */
    public static UsbDevice device(int vendorId, int productId) {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", 0x02, 0x02, 0x01);
        control.setEndpoints(new UsbEndpoint[0]);
        UsbInterface data = new UsbInterface(1, 0, "CDC data", 0x0A, 0x00, 0x00);
        data.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x03, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbInterface other = new UsbInterface(2, 0, "vendor", 0xFF, 0x00, 0x00);
        other.setEndpoints(new UsbEndpoint[0]);
        UsbInterface frameBuffer = new UsbInterface(3, 0, "frame buffer", 0xFF, 0x00, 0x00);
        frameBuffer.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "glasses", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[] {control, data, other, frameBuffer});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0xEF, 0x02, 0x01,
                "maker", "glasses", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Raw IMU registers: acc X Y Z, gyro X Y Z, mag X Y Z. */
    public static synchronized void setImu(int... values) {
        for (int i = 0; i < imu.length; i++) imu[i] = (short) values[i];
    }

    /** A touchpad event on key byte {@code key}: 0x01 single tap, 0x10 double, 0x20 swipe down, 0x40 up. */
    public static synchronized void touch(int key, int code) {
        keys[key] = (byte) code;
    }

    /** Protocol major, minor; boot major, minor; application major, minor, patch, day, month, year. */
    public static synchronized void setVersion(int... bytes) {
        for (int i = 0; i < version.length; i++) version[i] = (byte) bytes[i];
    }

    /** What the glasses show: 419x138 grey bytes, row-major. */
    public static synchronized byte[] display() {
        return display.clone();
    }

    public static synchronized int contrast() {
        return contrast;
    }

    public static synchronized int brightness() {
        return brightness;
    }

    public static synchronized int vibration() {
        return vibration;
    }

    public static synchronized int dataRate() {
        return dataRate;
    }

    /**
     * Always succeeds, unlike Android, where a failed claim gives false.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    /** SET_LINE_CODING: the data rate is the first four bytes, little-endian. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int offset, int length, int timeout) {
        synchronized (ShadowGlasses.class) {
            // Every control transfer is read as line coding; the request type, request, value,
            // index and timeout are ignored.
            dataRate = littleEndian(buffer, offset, 4);
        }
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (ShadowGlasses.class) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                gather(endpoint.getAddress(), buffer, offset, length);
                return length;
            }
            // Gives -1 at once when no reply is queued, ignoring the timeout that Android waits
            // for.
            if (reply == null) return -1;
            int count = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, offset, count);
            reply = null;
            return count;
        }
    }

    /** Collects the bytes of an endpoint and acts on each whole frame whose header and checksum hold. */
    private static void gather(int endpoint, byte[] buffer, int offset, int length) {
        ByteArrayOutputStream pending = received.computeIfAbsent(endpoint, e -> new ByteArrayOutputStream());
        pending.write(buffer, offset, length);
        byte[] bytes = pending.toByteArray();
        int start = 0;
        while (bytes.length - start >= 5) {
            int len = littleEndian(bytes, start + 2, 2);
            if (bytes[start] != 1 || bytes[start + 1] != 1 || len < 2
                    || bytes[start + 4] != (byte) (bytes[start + 2] ^ bytes[start + 3])) {
                start++; // not a frame's start, such as the two zero bytes after a CDC request
                continue;
            }
            if (bytes.length - start < 5 + len) break;
            byte[] payload = Arrays.copyOfRange(bytes, start + 5, start + 4 + len);
            if (xor(payload) == bytes[start + 4 + len]) act(payload);
            start += 5 + len;
        }
        pending.reset();
        pending.write(bytes, start, bytes.length - start);
    }

    private static void act(byte[] payload) {
        switch (payload[0] & 0xff) {
            case STATUS:
                queueReply(STATUS, status());
                break;
            case VERSION:
                queueReply(VERSION, version.clone());
                break;
            case HAPTIC:
                vibration = littleEndian(payload, 3, 2);
                queueReply(HAPTIC, new byte[0]);
                break;
            case BITMAP:
                if (payload.length == 1 + WIDTH * HEIGHT) display = Arrays.copyOfRange(payload, 1, payload.length);
                break;
            case REGISTER:
                if (payload[1] == 0x24) contrast = payload[2] & 0xff;
                if (payload[1] == 0x25) brightness = payload[2] & 0xff;
                break;
            default:
                break;
        }
    }

    /** Status word, nine IMU int16, ambient light int16, four key bytes, compass int16; keys are sent once. */
    private static byte[] status() {
        byte[] status = new byte[30];
        for (int i = 0; i < imu.length; i++) {
            status[4 + 2 * i] = (byte) imu[i];
            status[5 + 2 * i] = (byte) (imu[i] >> 8);
        }
        System.arraycopy(keys, 0, status, 24, keys.length);
        keys = new byte[4];
        return status;
    }

    /** A reply: 01 01 len_lo len_hi len_x command data checksum, where len counts command, data and checksum. */
    private static void queueReply(int command, byte[] data) {
        int len = data.length + 2;
        byte[] payload = new byte[len - 1];
        payload[0] = (byte) command;
        System.arraycopy(data, 0, payload, 1, data.length);
        reply = new byte[5 + len];
        reply[0] = 1;
        reply[1] = 1;
        reply[2] = (byte) len;
        reply[3] = (byte) (len >> 8);
        reply[4] = (byte) (reply[2] ^ reply[3]);
        System.arraycopy(payload, 0, reply, 5, payload.length);
        reply[4 + len] = xor(payload);
    }

    private static byte xor(byte[] bytes) {
        byte sum = 0;
        for (byte b : bytes) sum ^= b;
        return sum;
    }

    private static int littleEndian(byte[] bytes, int offset, int count) {
        int value = 0;
        for (int i = count - 1; i >= 0; i--) value = value << 8 | (bytes[offset + i] & 0xff);
        return value;
    }
}
