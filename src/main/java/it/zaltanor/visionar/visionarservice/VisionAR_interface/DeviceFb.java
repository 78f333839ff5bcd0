/*
 * Renders Android bitmaps onto a 419×138 display that takes one byte per pixel, and sets the
 * display's contrast and brightness, all over one bulk OUT endpoint. The constructor looks that
 * endpoint up and keeps it in a static field, so every instance writes through the endpoint found
 * last, using its own connection. writeImage scales and letterboxes the bitmap, turns it into gray
 * bytes with an optional battery icon, frames it with a six-byte header and an XOR checksum, then
 * passes it to writeBulk. contrast and brightness build a ten-byte register frame and send it
 * through the same writeBulk path.
 */
package it.zaltanor.visionar.visionarservice.VisionAR_interface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class DeviceFb {
    /**
     * Static, so all instances share it; a device whose endpoint fails the checks in assign leaves
     * the value set by an earlier instance, or null if there was none.
     */
    private static UsbEndpoint writeEndpoint;
    private final UsbDeviceConnection mConnection;

    private static final int REG_CONTRAST = 0x24;
    private static final int REG_BRIGHTNESS = 0x25;

    private static final int eRCMD_REGISTER = 0x11;


    /**
     * With a null device no endpoint lookup happens, and writes rely on whatever static endpoint
     * is already set.
     */
    public DeviceFb(final UsbDeviceConnection connection, final UsbDevice device) {
        mConnection = connection;
        if (device != null)
            assignEndPoint(device);
    }

    private void assignEndPoint(final UsbDevice device) {
        // bulk mode
        final UsbInterface intf = device.getInterface(Parameters.USB_INT_FB);
        // USB_ENDP_FB_OUT is a position in the interface's endpoint list, not a USB address; the
        // second argument 1 equals USB_ENDP_FB_OUT + 1, so the index check in assign passes with
        // the current constants.
        assign(intf.getEndpoint(Parameters.USB_ENDP_FB_OUT), 1);
    }

    private void assign(final UsbEndpoint endpoint, final int i) {
        if (endpoint != null) {
            final int dir = endpoint.getDirection();
            final int type = endpoint.getType();
            // Only a bulk endpoint in the OUT (host-to-device) direction is kept; any other
            // endpoint leaves writeEndpoint unchanged.
            if ((dir == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_BULK) &&
                    (i == Parameters.USB_ENDP_FB_OUT + 1)) {
                writeEndpoint = endpoint;
            }
        }
    }

    /**
     * Scales the bitmap to the display, converts it to grayscale with the battery icon and writes it.
     *
     * @return number of written bytes, or 0 on error
     */
    public int writeImage(Bitmap bitmap, int batteryLevel, boolean isNavigationRunning) {
        // For a non-null bitmap this always yields exactly 419×138, which convertToGray relies on
        // when it reads 57822 pixels.
        bitmap = scalePreserveRatio(bitmap, Parameters.WIDTH, Parameters.HEIGHT);
        byte[] imageData = buildRequest(convertToGray(bitmap, batteryLevel, isNavigationRunning));
        try {
            // The 5000 ms timeout applies to each chunk of at most 1024 bytes, not to the whole
            // frame.
            return writeBulk(imageData, 5000);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }


    private byte[] buildRequest(byte[] preview_data) {
        // 57822 pixel bytes plus six header bytes and one checksum byte give 57829; HEADER_LEN + 2
        // counts those seven extra bytes.
        byte[] buf = new byte[preview_data.length + 2 + Parameters.HEADER_LEN];
        buf[0] = Parameters.SOH;
        buf[1] = Parameters.FLC;
        buf[2] = (byte) 0xE0;
        buf[3] = (byte) 0xE1;
        buf[4] = 1;
        buf[5] = Parameters.eRCMD_BITMAP;
        System.arraycopy(preview_data, 0, buf, 6, preview_data.length);
        // Index 57828 is the last byte only for a 57822-byte payload; the XOR covers indices 5
        // through 57827, which is the command byte and every pixel.
        buf[57828] = (byte) calculateCheckSum(buf, buf.length, Parameters.HEADER_LEN);
        return buf;
    }

    /**
     * Produces one byte per pixel, from 0 for black to 255 for white (stored in signed bytes), row
     * by row with WIDTH pixels per row.
     */
    private byte[] convertToGray(Bitmap bitmap, int batteryLevel, boolean isNavigationRunning) {
        byte imgData[] = new byte[57822];
        int pixel[] = new int[57822];
        int r, g, b;
        // The stride is the bitmap's own width, so a 419-wide bitmap fills the 57822-int array
        // exactly.
        bitmap.getPixels(pixel, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < Parameters.HEIGHT; i++) {
            for (int j = 0; j < Parameters.WIDTH; j++) {
                int idx = i * Parameters.WIDTH + j;
                r = pixel[idx] >> 16 & 0xff;
                g = pixel[idx] >> 8 & 0xff;
                b = pixel[idx] & 0xff;
                // Gray uses per-mille weights of 299/587/114 and is then scaled by alpha/255, so
                // transparent pixels turn black; e.g. opaque white gives 255*1000/1000 = 255, and
                // white at alpha 128 gives 255*128/255 = 128. While navigation runs, each channel
                // is inverted first, so white becomes 0 and black becomes 255.
                if (!isNavigationRunning)
                    imgData[idx] = (byte) (((r * 299 + g * 587 + b * 114) / 1000) * (pixel[idx] >>> 24) / 255);
                else
                    imgData[idx] = (byte) ( ( ((255 - r) * 299 + (255 - g) * 587 + (255 - b) * 114) / 1000) * (pixel[idx] >>> 24) / 255);
            }
        }
        // A battery level of -1 skips the overlay; otherwise a 24-row by 38-column icon replaces
        // the top-right corner, and the icon array must hold at least 912 bytes.
        if (getBatteryImage(batteryLevel) != null) {
            for (int i = 0; i < 24; i++) {
                for (int j = 0; j < 38; j++) {
                    // The column offset WIDTH - 38 = 381 puts the icon against the right edge;
                    // e.g. row 1, column 0 lands at 419 + 381 = 800.
                    imgData[i * Parameters.WIDTH + j + Parameters.WIDTH - 38] = getBatteryImage(batteryLevel)[i * 38 + j];
                }
            }
        }
        return imgData;
    }

    /**
     * Fits the bitmap inside maxImageSize×maxImageSizeY while keeping its aspect ratio, and
     * centers it on a black ARGB_8888 canvas of exactly that size. It returns the input unchanged
     * when the input is null, already that size, or a bound is not positive.
     */
    public static Bitmap scalePreserveRatio(Bitmap imageBitmap, int maxImageSize, int maxImageSizeY) {
        if (maxImageSizeY > 0 && imageBitmap != null && maxImageSize > 0) {

            if (imageBitmap.getWidth() == maxImageSize &&
                    imageBitmap.getHeight() == maxImageSizeY) {
                return imageBitmap;
            }

            int initialWidth = imageBitmap.getWidth();
            int initialHeight = imageBitmap.getHeight();
            float ratioMax = (float) maxImageSize / maxImageSizeY;
            float ratioScaleX = maxImageSize / (float) initialWidth;
            float ratioScaleY = maxImageSizeY / (float) initialHeight;
            // Width-based scaling is tried first, and height-based scaling is used if the result
            // overflows; e.g. 200×200 into 419×138 gives 419×419 by width, which is too tall, so
            // the height factor 0.69 gives 138×138 instead.
            int finalWidth = (int) Math.floor(initialWidth * ratioScaleX);
            int finalHeight = (int) Math.floor(initialHeight * ratioScaleX);
            if ((finalWidth > maxImageSize) || (finalHeight > maxImageSizeY)) {
                finalWidth = (int) Math.floor(initialWidth * ratioScaleY);
                finalHeight = (int) Math.floor(initialHeight * ratioScaleY);
            }

            // Try to scale the input image to match max size
            Bitmap scaledImage = Bitmap.createScaledBitmap(imageBitmap, finalWidth, finalHeight, true);
            //Cut Image if Ratio is Different
            Bitmap outbmp = Bitmap.createBitmap(maxImageSize, maxImageSizeY, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outbmp);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
            float ratioBitmap = (float) finalWidth / finalHeight;
            // A result narrower than the target ratio is centered horizontally, otherwise
            // vertically; the 138×138 case draws at x = (419 - 138) / 2 = 140.5, and 838×138,
            // scaled to 419×69, draws at y = 34.5.
            if (ratioBitmap < ratioMax) {
                canvas.drawBitmap(scaledImage, (maxImageSize - finalWidth) / 2.0f, 0, null);
            } else {
                canvas.drawBitmap(scaledImage, 0, (maxImageSizeY - finalHeight) / 2.0f, null);
            }

            return outbmp;
        }
        return imageBitmap;
    }

    /**
     * Above 75 gives the full icon, then bands of 51-75, 26-50 and 6-25; exactly -1 gives no icon,
     * and anything else, including other negative values, gives the alert icon.
     */
    private byte[] getBatteryImage(int batteryLevel) {
        if (batteryLevel > 75) {
            return BatteryArrayValue.battery_100;
        } else if (batteryLevel > 50) {
            return BatteryArrayValue.battery_75;
        } else if (batteryLevel > 25) {
            return BatteryArrayValue.battery_50;
        } else if (batteryLevel > 5) {
            return BatteryArrayValue.battery_25;
        } else if (batteryLevel == -1)
            return null;
        else
            return BatteryArrayValue.battery_alert;
    }


    /**
     * Sends the frame in pieces of up to 1024 bytes and advances by the count each transfer
     * reports, so a short transfer resumes at the right offset. When every transfer completes, a
     * 57829-byte image takes 56 full chunks and one of 485, and the method returns the total
     * length.
     */
    private int writeBulk(final byte[] imageData, final int timeout) throws IOException {
        int offset = 0;
        // send in chunks of at most 1024 bytes
        while (offset < imageData.length) {
            final int writeLen = Math.min(1024, imageData.length - offset);
            final int l = mConnection.bulkTransfer(writeEndpoint, imageData, offset, writeLen, timeout);
            // A negative count from bulkTransfer means failure; the exception names the failing
            // offset, and the public callers turn it into a return value of 0.
            if (l < 0) {
                throw new IOException("Error writing " + writeLen + " bytes at offset " + offset + " length=" + imageData.length);
            }
            offset += l;
        }
        return offset;
    }

    /**
     * XORs the bytes from index up to length - 2, leaving out the last byte because it holds the
     * checksum. Bytes are sign-extended to int, so the result may be negative, but its low eight
     * bits, which the callers' byte cast keeps, are the plain byte XOR.
     */
    public static int calculateCheckSum(byte[] buffer, int length, int index) {
        int sum = 0;
        for (int i = index; i < length - 1; i++) {
            sum ^= buffer[i];
        }
        return sum;
    }

    /**
     * Sets the display contrast.
     *
     * @return number of written bytes, or 0 on error
     */
    public int contrast(final int value) {
        // The value is cast to byte, so only its low eight bits are sent; e.g. 300 becomes 44.
        final byte[] data = new byte[]{REG_CONTRAST, (byte) value};
        final byte[] buffer = buildCommand(data, 3);
        try {
            return writeBulk(buffer, 5000);
        } catch (final IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same framing, timeout and error handling as contrast, but with register REG_BRIGHTNESS.
     */
    public int brightness(final int value) {
        final byte[] data = new byte[]{REG_BRIGHTNESS, (byte) value};
        final byte[] buffer = buildCommand(data, 3);
        try {
            return writeBulk(buffer, 5000);
        } catch (final IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * For data_len 3 this builds a ten-byte frame of six header bytes, three data bytes and one
     * checksum byte; the two bytes given fill indices 6 and 7, and index 8 stays zero. cmd_data
     * must not be longer than data_len, and the fixed checksum index 9 is the last byte only when
     * data_len is 3, which is what both callers pass.
     */
    private byte[] buildCommand(final byte[] cmd_data, final int data_len) {
        byte[] buf = new byte[data_len + 2 + Parameters.HEADER_LEN];
        buf[0] = Parameters.SOH;
        buf[1] = Parameters.FLC;
        buf[2] = 5;
        buf[3] = 0;
        buf[4] = 5;
        buf[5] = eRCMD_REGISTER;
        // data range
        System.arraycopy(cmd_data, 0, buf, 6, cmd_data.length);
        // The checksum covers indices 5 to 8; e.g. contrast 0x80 gives 0x11 ^ 0x24 ^ 0x80 ^ 0 =
        // 0xB5.
        buf[9] = (byte) calculateCheckSum(buf, buf.length, Parameters.HEADER_LEN);
        return buf;
    }

}
