/*
 * Runs the service from start to finish under Robolectric and writes what the glasses end up
 * showing to a PNG. ShadowGlasses is first loaded with IMU and version values, and the USB manager
 * is told the glasses are plugged in with permission. The service is then created and bound with
 * an intent that carries the device, and the permission grant is broadcast. Idling the main looper
 * delivers that broadcast, and the service must be connected before the app calls that follow.
 * Those calls write text, read the version and accelerometer, and print the results.
 */
package it.zaltanor.visionar.visionarservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import it.zaltanor.visionar.visionarservice.VisionARService.includeBattery;
import it.zaltanor.visionar.visionarservice.glasses.ShadowGlasses;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Robolectric hosts the service as Android would, with the glasses stand-in plugged in.
 * Run with {@code mvn -q test -Dtest=VisionARServiceExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class VisionARServiceExample {

    @Test
    public void run() throws Exception {
        // The host's part: glasses on USB, the service created and bound, the permission granted.
        Context context = RuntimeEnvironment.getApplication();
        UsbDevice glasses = ShadowGlasses.device(0x0483, 0xa306);
        // Nine raw int16 values in the order acc X Y Z, gyro X Y Z, mag X Y Z; ten version bytes
        // follow, and the last six are what GetApplVers fills in.
        ShadowGlasses.setImu(1000, -500, 16384, 10, 20, 30, -40, 50, -60);
        ShadowGlasses.setVersion(1, 0, 2, 1, 3, 8, 0, 12, 12, 26);
        // The second argument marks the device as already holding permission in the shadow USB
        // manager; the service still waits for the grant broadcast below.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(glasses, true);
        ServiceController<VisionARService> controller = Robolectric.buildService(VisionARService.class).create();
        Intent bind = new Intent(context, VisionARService.class).putExtra(UsbManager.EXTRA_DEVICE, glasses);
        VisionARService service = ((VisionARService.VARBinder) controller.get().onBind(bind)).getService();
        // This action must match the one the service listens for; the broadcast carries both the
        // device and the granted flag.
        context.sendBroadcast(new Intent("com.zaltanor.erglassdemo.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, glasses)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Runs the queued broadcast receiver; skip it and the calls below run before the service
        // has connected.
        shadowOf(Looper.getMainLooper()).idle();

        // The app's part.
        service.WriteText("Hello from VisionARService", includeBattery.INCLUDE);
        System.out.println("IsConnected: " + service.IsConnected());
        byte[] version = new byte[6];
        service.GetApplVers(version);
        System.out.println("Application version: " + Arrays.toString(version));
        float[] acc = new float[3];
        // These are scaled floats, not raw counts: with an acceleration factor of 0.0005985687 per
        // unit, the raw Z of 16384 becomes about 9.807.
        service.GetIMUAcc(acc);
        System.out.println("Accelerometer: " + Arrays.toString(acc));

        byte[] shown = ShadowGlasses.display();
        // The display buffer is 419 by 138 grey bytes in row-major order, which is the same layout
        // as a TYPE_BYTE_GRAY raster, so setDataElements can copy it straight in.
        BufferedImage image = new BufferedImage(ShadowGlasses.WIDTH, ShadowGlasses.HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, ShadowGlasses.WIDTH, ShadowGlasses.HEIGHT, shown);
        // This path is relative to the working directory, and ImageIO.write fails if the target
        // directory does not exist.
        File png = new File("target/glasses.png");
        ImageIO.write(image, "png", png);
        System.out.println("The glasses show: " + png.getAbsolutePath());
        controller.destroy();
    }
}
