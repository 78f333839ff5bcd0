/*
 * Android bound service that drives a USB device picked out by vendor and product id. The device
 * comes from onBind or the attach broadcast, permission is asked for, and the permission broadcast
 * calls startConnection. That call wraps one UsbDeviceConnection in a DeviceCdc, used for IMU,
 * versions, vibration, registers and keys, and a DeviceFb, used for images, contrast and
 * brightness. Clients bind, take the service from VARBinder, set listeners, and call the public
 * methods, which report SUCCESS or FAIL. One ReentrantLock puts every device transfer in sequence,
 * whether it comes from client calls, the touchpad timer thread or the detach receiver that tears
 * the link down.
 */
package it.zaltanor.visionar.visionarservice;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.Toast;

import it.zaltanor.visionar.visionarservice.VisionAR_interface.DeviceCdc;
import it.zaltanor.visionar.visionarservice.VisionAR_interface.DeviceFb;
import it.zaltanor.visionar.visionarservice.VisionAR_interface.Parameters;
import it.zaltanor.visionar.visionarservice.VisionAR_interface.UsbException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VisionARService extends Service {

	private static final String TAG = "VARServ";

	/**
	 * Shared by client calls, the touchpad timer task and the detach receiver, so only one device
	 * transfer or close runs at a time.
	 */
	private Lock lock = new ReentrantLock();
	private final Binder binder = new VARBinder();

	/**
	 * Touchpad poll period in milliseconds, which gives four key reads per second.
	 */
	private static final int MILLS_TIMER_TOUCHPAD = 250;

	/** STUFF saved for binding */
	public class VARBinder extends Binder {
		public VisionARService getService() {
			return VisionARService.this;
		}
	}

	/** USB STUFF */
	private UsbManager mUsbManager;
	/**
	 * The PendingIntent and mUsbReceiver must use this same action string, or the permission
	 * result never reaches the receiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.zaltanor.erglassdemo.USB_PERMISSION";
	private PendingIntent mPermissionIntent;
	/**
	 * The attach receiver and onBind both accept a device only when its vendor and product ids
	 * match this pair.
	 */
	private static final int USB_VENDOR_ID = 0x0483;
	private static final int USB_PRODUCT_ID = 0xa306;
	/**
	 * A null connection means not connected; IsConnected and every device call test it before
	 * touching dCdc or dFb.
	 */
	private UsbDeviceConnection connection = null;
	private UsbDevice device = null;

	/**
	 * Both wrappers are built together in startConnection on the same connection and set to null
	 * together on detach and destroy.
	 */
	private DeviceCdc dCdc = null;
	private DeviceFb dFb = null;

	/** ENUM/INTERFACES */
	public enum invertBitmap {
		INVERT,
		NO_INVERT
	};

	public enum includeBattery {
		INCLUDE,
		PLAIN
	};
	
	public enum writeStatus {
		SUCCESS,
		FAIL
	};
	
	public enum touchpadEvent {
		SINGLE_TAP,
		DOUBLE_TAP,
		SWIPE_DOWN,
		SWIPE_UP
	}
	
	public interface VisionARListener {
		void onDisconnect();
		void onConnect();
	}

	/**
	 * Must be set before StartTouchpad, which throws otherwise; it is called on the timer thread.
	 */
	private TouchpadListener touchpadListener = null;	

	public interface TouchpadListener {
		void onKeyChanged(touchpadEvent event);
	}

	/**
	 * Gets onConnect from the permission receiver after a connection opens and onDisconnect from
	 * the detach receiver after one closes.
	 */
	private VisionARListener VARListener = null;
	
	private enum IMUType {
		ACC, GYRO, MAG
	};
	
	private Timer timer = null;
	/**
	 * Number of StartTouchpad calls not yet matched by StopTouchpad. It survives a disconnect, so
	 * the permission receiver can restart polling after a reconnect. For example, two starts and
	 * one stop leave 1, and the timer keeps running.
	 */
	private int touchpadEnabledCounter = 0;
	

	private BatteryManager batteryManager;
	
	/** ROUTINES FOR USB CONNECTION/DISCONNECTION */
    private void startConnection() {
		// Does nothing when a link is already open. If openDevice returns null, nothing else
		// changes and the service stays unconnected. The device field must already be set.
		if(connection == null){
			connection = mUsbManager.openDevice(device);	
			if(connection == null)
				return;
			
			dCdc = new DeviceCdc(connection, device);
			dFb = new DeviceFb(connection, device);
		}
    }

	private final BroadcastReceiver mUsbDetach = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The touchpad timer is left running here; its task skips polling while dCdc is null.
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if(dev != null){
					// The link is closed under lock, so a transfer in progress ends first.
					lock.lock();
					try {
						if(dCdc != null){
							dCdc.close();
							dCdc = null;
						}
						
						if(dFb != null){
							dFb = null;
						}
						
						if(connection != null){
							connection.close();
							connection = null;
							// onDisconnect fires only if a connection was open, so a detach before
							// permission was granted is not reported.
							if(VARListener != null){
								Log.d(TAG, "BroadcastReceiver UsbDetach: onDisconnect");
								VARListener.onDisconnect();
							}
							
						}
					} finally {
						lock.unlock();
					}
				}
			}
		}
	};

	private final BroadcastReceiver mUsbAttach = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			synchronized(this) {
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if(dev != null){
						// Only stores the device and asks for permission; the connection opens
						// later, when mUsbReceiver gets the grant.
						if((dev.getVendorId() == USB_VENDOR_ID) && (dev.getProductId() == USB_PRODUCT_ID)){
							device = dev;
							mUsbManager.requestPermission(device, mPermissionIntent);
							Log.d(TAG, "BroadcastReceiver UsbAttach: request permission");
						}
					}
				}
			}
		}
	};
	
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Handles the result of requestPermission. On a grant it opens the link and reports
			// onConnect only if the open succeeded. Then it restarts touchpad polling that clients
			// had asked for earlier.
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if(dev != null){
							startConnection();  
							
							// Set only once permission is granted, so getBatteryImg returns -100
							// until then.
							batteryManager = (BatteryManager) getApplicationContext().getSystemService(Context.BATTERY_SERVICE);
							
							if((connection != null) && (VARListener != null)){
								Log.d(TAG, "BroadcastReceiver UsbReceiver: onConnect");
								VARListener.onConnect();
							}
							if(touchpadEnabledCounter > 0){
								Log.d(TAG, "BroadcastReceiver UsbReceiver: Restart touchpad");
								EnableTouchpad();
							}
						}
					} 
					else {
						Log.d(TAG, "BroadcastReceiver UsbReceiver: lost serial, permission denied for device "+dev);
					}
				}
			}
		}
	};
	private void registerReceivers(){
		registerReceiver(mUsbDetach, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
		registerReceiver(mUsbAttach, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		// From Android 13, RECEIVER_NOT_EXPORTED on this registration keeps other apps from
		// sending this action to the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
	}
	
	/** SERVICE SPECIFIC FUNCTIONS */
	@Override
	public void onCreate() {
		super.onCreate();

		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// FLAG_MUTABLE lets the system fill EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED into the
		// broadcast that mUsbReceiver reads; the package keeps it to this app.
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		
		registerReceivers();

		// One-element array used as an output parameter, filled by getVisionARServiceVers.
		String[] version = new String[1];
		if(getVisionARServiceVers(version) == writeStatus.SUCCESS)
			Log.d(TAG, "onCreate: VisionARService version "+version[0]);
		else
			Log.d(TAG, "onCreate: VisionARService version reading FAILED");			
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// This runs before the connection closes. It releases every StartTouchpad reference, so
		// the timer is cancelled.
		touchpadEnabledCounter = 0;
		StopTouchpad();
		
		// Unregistering before the fields are cleared stops a late attach, permission or detach
		// broadcast from acting on them during teardown.
		unregisterReceiver(mUsbDetach);
		unregisterReceiver(mUsbAttach);
		unregisterReceiver(mUsbReceiver);

		if(dCdc != null){
			dCdc.close();

			dCdc = null;
		}
		
		if(dFb != null){
			dFb = null;
		}
		
		if(connection != null){
			Log.d(TAG, "onDestroy: Close connection");
			connection.close(); 
			connection = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		
	    // The bind intent may carry a device; when it doesn't, the attached devices are scanned
	    // instead.
	    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

	    if(dev == null){
	        // With no device in the intent, this takes the first attached device whose vendor and
	        // product ids match, as the attach receiver does.
	        HashMap<String, UsbDevice> usbList = mUsbManager.getDeviceList();
	        // Set up usb device
	        Iterator<UsbDevice> deviceIterator = usbList.values().iterator();
	        while (deviceIterator.hasNext()){	 
	    		UsbDevice d = deviceIterator.next();
	    		if((d.getVendorId() == USB_VENDOR_ID) && (d.getProductId() == USB_PRODUCT_ID)){
	    			device = d;
	    			break;
	    		}
	        }
	    }
	    else{
	    	if((dev.getVendorId() == USB_VENDOR_ID) && (dev.getProductId() == USB_PRODUCT_ID)){
	    		device = dev;
	    	}
    	}
	    
	    // The answer to requestPermission arrives later in mUsbReceiver. The check below reads
	    // only the bind intent's own extras, so the link opens here only when that intent already
	    // carries a device and a granted flag.
	    if((device != null) && (connection == null)) {
           mUsbManager.requestPermission(device, mPermissionIntent);
           
           dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
           if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
       		if(dev != null){
	       		Log.d(TAG, "onStartCommand: Start connection");
	       		startConnection();    
	       		batteryManager = (BatteryManager) getApplicationContext().getSystemService(Context.BATTERY_SERVICE);
       		}
           }
        }
        // The binder is returned whether or not a link is open; clients learn of the connection
        // through onConnect or IsConnected.
        return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to restart the service with the last intent if it is killed while
		// started.
		return Service.START_REDELIVER_INTENT;
	}

	private Bitmap TextToBitmap(String t) {
		// Fixed 1152 by 379 canvas. Text wraps at 1152 - 44 = 1108 px, so text_x is (1152 - 1108)
		// / 2 = 22.
		Bitmap bitmap = Bitmap.createBitmap(1152, 379, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		
		tp.setColor(Color.WHITE);

		tp.setTextSize(44);
		tp.setShadowLayer(1.0f, 0f, 1.0f, Color.WHITE);
		tp.setTypeface(Typeface.MONOSPACE);
    	int text_width = canvas.getWidth() - 44;

		// Builds a left-aligned text layout with 0.5 px extra line spacing, a multiplier of 1 and
		// no font padding.
		StaticLayout sl 
		= StaticLayout.Builder.obtain(t, 0, t.length(), tp, text_width)
			      .setAlignment(Layout.Alignment.ALIGN_NORMAL)
			      .setLineSpacing(0.5f, 1)
			      .setIncludePad(false)
			      .build();
		
		int text_height = sl.getHeight();
		float text_x = (bitmap.getWidth() - text_width)/2f;
		// The text block is centered vertically: a height of 100 gives text_y = 139.5. A height of
		// 300 gives 39.5, which is below 50, so it is moved down to 50, a toast is shown and the
		// lower lines run past the bitmap.
		float text_y = (bitmap.getHeight() - text_height)/2f;
		if (text_y < 50){
			// Callers may be on a thread without a Looper, such as the touchpad timer.
			new Handler(getMainLooper()).post(() -> Toast.makeText(VisionARService.this, "Too long text", Toast.LENGTH_SHORT).show());
			text_y = 50;
		}
		canvas.save();
		canvas.translate(text_x, text_y);
		sl.draw(canvas);
		canvas.restore();

		return bitmap;			
	}
	
	/** get battery value */
	private int getBatteryImg() {
	    // Battery percentage passed to writeImage in place of the -1 that means no battery; -100
	    // is returned while batteryManager is unset.
	    return batteryManager != null ? batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -100;
	}

	/** get accelerometer, gyro or magnetometer scaled values */
	private writeStatus getIMUValues(float[] values, IMUType type) {
		
		// Output needs exactly three slots (x, y, z); any other length fails before the device is
		// touched.
		if(values.length != 3)
			return writeStatus.FAIL;
		
		if ( (connection != null) && (device != null) ) {	
				
			DeviceCdc.ErImu imu;
				
			try {
				lock.lock();
				// Each call reads the full IMU record and keeps only the triplet asked for; the
				// finally block releases the lock even on the returns inside the switch.
				imu = dCdc.readImu();
				
				switch (type) {
				case ACC:
                    
				    // Raw axis readings are scaled by the per-sensor factors from DeviceCdc.
				    values[0] = imu.imu_accX*DeviceCdc.CONV_ACC;
				    values[1] = imu.imu_accY*DeviceCdc.CONV_ACC;
				    values[2] = imu.imu_accZ*DeviceCdc.CONV_ACC;
				    return writeStatus.SUCCESS;
					
				case MAG:
					
			        values[0] = imu.imu_magX*DeviceCdc.CONV_MAG;
			        values[1] = imu.imu_magY*DeviceCdc.CONV_MAG;
			        values[2] = imu.imu_magZ*DeviceCdc.CONV_MAG;
			        return writeStatus.SUCCESS;
					
				case GYRO:
					
			        values[0] = imu.imu_gyroX*DeviceCdc.CONV_GYR;
			        values[1] = imu.imu_gyroY*DeviceCdc.CONV_GYR;
			        values[2] = imu.imu_gyroZ*DeviceCdc.CONV_GYR;
			        return writeStatus.SUCCESS;
				}
								
			} catch (UsbException e) {
				Log.d(TAG, "getIMUValues: Reading IMU FAILED");
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}
		
		return writeStatus.FAIL;
	}
	
	/** get accelerometer, gyro or magnetometer raw register values */
	private writeStatus getIMUValuesReg(int[] values, IMUType type) {
		
		// Same as getIMUValues but copies the raw integer readings without scaling.
		if(values.length != 3)
			return writeStatus.FAIL;
		
		if ( (connection != null) && (device != null) ) {	
				
			DeviceCdc.ErImu imu;
				
			try {
				lock.lock();
				imu = dCdc.readImu();
				
				switch (type) {
				case ACC:
                    
				    values[0] = imu.imu_accX;
				    values[1] = imu.imu_accY;
				    values[2] = imu.imu_accZ;
				    return writeStatus.SUCCESS;
					
				case MAG:
					
			        values[0] = imu.imu_magX;
			        values[1] = imu.imu_magY;
			        values[2] = imu.imu_magZ;
			        return writeStatus.SUCCESS;
					
				case GYRO:
					
			        values[0] = imu.imu_gyroX;
			        values[1] = imu.imu_gyroY;
			        values[2] = imu.imu_gyroZ;
			        return writeStatus.SUCCESS;
				}
								
			} catch (UsbException e) {
				Log.d(TAG, "getIMUValues: Reading IMU FAILED");
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}
		
		return writeStatus.FAIL;
	}
	
	/** get protocol version */
	private writeStatus getProtocolVersion(byte[] values) {
		
		// Two bytes are expected; each version getter issues a fresh readVersion transfer under
		// the lock.
		if(values.length != 2)
			return writeStatus.FAIL;
		
		if ( (connection != null) && (device != null) ) {	
				
			try {
				lock.lock();
				
				byte[] tmp = dCdc.readVersion().getProtocolVersion();
				values[0] = tmp[0];
				values[1] = tmp[1];
                
                Log.d(TAG, "getProtocolVersion: Reading ProtocolVersion SUCCESS");
				return writeStatus.SUCCESS;
								
			} catch (UsbException e) {
				Log.d(TAG, "getProtocolVersion: Reading ProtocolVersion FAILED");
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}
		
        Log.d(TAG, "getProtocolVersion: Reading ProtocolVersion FAILED");
		return writeStatus.FAIL;
	}
	
	/** get boot version */
	private writeStatus getBootVersion(byte[] values) {

		// Also two bytes, taken from a fresh readVersion transfer.
		if(values.length != 2)
			return writeStatus.FAIL;
		
		if ( (connection != null) && (device != null) ) {	
				
			try {
				lock.lock();
				
				byte[] tmp = dCdc.readVersion().getBootVersion();
				values[0] = tmp[0];
				values[1] = tmp[1];
                
                Log.d(TAG, "getBootVersion: Reading BootVersion SUCCESS");
				return writeStatus.SUCCESS;
								
			} catch (UsbException e) {
				Log.d(TAG, "getBootVersion: Reading BootVersion FAILED");
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}
		
        Log.d(TAG, "getBootVersion: Reading BootVersion FAILED");
		return writeStatus.FAIL;
	}
	
	/** get application version */
	private writeStatus getApplicationVersion(byte[] values) {

		// The application version is six bytes, copied one by one from the reply.
		if(values.length != 6)
			return writeStatus.FAIL;
		
		if ( (connection != null) && (device != null) ) {	
				
			try {
				lock.lock();
				
				byte[] tmp = dCdc.readVersion().getApplicationVersion();
				values[0] = tmp[0];
				values[1] = tmp[1];
				values[2] = tmp[2];
				values[3] = tmp[3];
				values[4] = tmp[4];
				values[5] = tmp[5];
                
                Log.d(TAG, "getApplicationVersion: Reading ApplicationVersion SUCCESS");
				return writeStatus.SUCCESS;
								
			} catch (UsbException e) {
				Log.d(TAG, "getApplicationVersion: Reading ApplicationVersion FAILED");
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}
		
        Log.d(TAG, "getApplicationVersion: Reading ApplicationVersion FAILED");
		return writeStatus.FAIL;
	}
	
	/** get VisionARService version */
	private writeStatus getVisionARServiceVers(String[] values) {

		try {
			// A constant, and no device is involved. A null or empty array throws here, is caught,
			// and gives FAIL.
			values[0] = "3.8";
            
            Log.d(TAG, "getVisionARServiceVers: Reading ApplicationVersion SUCCESS");
			return writeStatus.SUCCESS;
							
		} catch (Exception e) {
			Log.d(TAG, "getVisionARServiceVers: Reading ApplicationVersion FAILED");
			e.printStackTrace();
		}
		
        return writeStatus.FAIL;
	}
	
	/** PUBLIC FUNCTIONS */
	/** Set the touchpad listener */
	public void setTouchpadListener(TouchpadListener l) {
		touchpadListener = l;
	}	
	
	/** Set the Glass connection listener */
	public void setVisionARListener(VisionARListener l) {
		VARListener = l;
	}	
	
	/** write image in frame-buffer */
	public writeStatus WriteImg(Bitmap im, includeBattery battery, invertBitmap invert) {
		// The four branches differ only in the battery argument (getBatteryImg or -1) and the
		// invert flag. A nonzero result from writeImage counts as success, and the lock is
		// released by hand on every path.
		if ( (connection != null) && (device != null) ) {
			
			if(invert == invertBitmap.INVERT){
				if(battery == includeBattery.INCLUDE){
					lock.lock();
					if( (dFb.writeImage(im, getBatteryImg(), true)) != 0){
						Log.d(TAG, "WriteImg: SUCCESS");
		        	    lock.unlock();	
						return writeStatus.SUCCESS;
					}
					lock.unlock();
				} 
				else {
					lock.lock();
					if( (dFb.writeImage(im, -1, true)) != 0){
						Log.d(TAG, "WriteImg: SUCCESS");
		        	    lock.unlock();	
						return writeStatus.SUCCESS;
					}
					lock.unlock();							
					}
			} 
			else{
				if(battery == includeBattery.INCLUDE){
					lock.lock();
					if( (dFb.writeImage(im, getBatteryImg(), false)) != 0){
						Log.d(TAG, "WriteImg: SUCCESS");
		        	    lock.unlock();	
						return writeStatus.SUCCESS;
					}
					lock.unlock();
				} 
				else {
					lock.lock();
					if( (dFb.writeImage(im, -1, false)) != 0){
						Log.d(TAG, "WriteImg: SUCCESS");
		        	    lock.unlock();	
						return writeStatus.SUCCESS;
					}
					lock.unlock();							
					}
			}
		 }
		 
		Log.d(TAG, "WriteImg: FAILED");
        return writeStatus.FAIL;
	}

	public writeStatus WriteImg(Bitmap im, includeBattery battery) {
		// Defaults to no inversion.
		return WriteImg(im, battery, invertBitmap.NO_INVERT);
	}
	
	public writeStatus WriteImg(Bitmap im){
		// Defaults to no battery and no inversion.
		return WriteImg(im, includeBattery.PLAIN, invertBitmap.NO_INVERT);
	}
	
	/** write text in frame-buffer */
	public writeStatus WriteText(String t, includeBattery battery){
		// The text is rendered by TextToBitmap while the lock is held and is never inverted.
		if ( (connection != null) && (device != null) ){
			
			if(battery == includeBattery.INCLUDE){
				lock.lock();
				if( (dFb.writeImage(TextToBitmap(t), getBatteryImg(), false)) != 0){
					Log.d(TAG, "WriteText: SUCCESS");
            	    lock.unlock();	
            	    return writeStatus.SUCCESS;
				}
				lock.unlock();
			}
			else{
				lock.lock();
				if( (dFb.writeImage(TextToBitmap(t), -1, false)) != 0){
					Log.d(TAG, "WriteText: SUCCESS");
            	    lock.unlock();	
            	    return writeStatus.SUCCESS;
				}
				lock.unlock();				
			}
		}
		Log.d(TAG, "WriteText: FAILED");
		return writeStatus.FAIL;
	}

	public writeStatus WriteText(String t) {
			return WriteText(t, includeBattery.PLAIN);
	}
	
	/** set contrast */
	public writeStatus Contrast(int value){
		if ( (connection != null) && (device != null) ) {
			lock.lock();
			// The value goes to the frame buffer unchanged; a nonzero result means success.
			if((dFb.contrast(value)) != 0){
				Log.d(TAG, "Contrast: SUCCESS");
        	    lock.unlock();
        	    return writeStatus.SUCCESS;
			}
			lock.unlock();
		}
		Log.d(TAG, "Contrast: FAILED");
    	return writeStatus.FAIL;
	}
	
	/** set brightness */
	public writeStatus Brightness(int value){
		if ( (connection != null) && (device != null) ) {
			lock.lock();
			// Same pattern as Contrast, passing the value unchanged.
			if((dFb.brightness(value)) != 0){
				Log.d(TAG, "Brightness: SUCCESS");
        	    lock.unlock();
        	    return writeStatus.SUCCESS;
			}
			lock.unlock();
		}
		Log.d(TAG, "Brightness: FAILED");
    	return writeStatus.FAIL;
	}
	
	
	/** Activate vibration with the given strength */
	public writeStatus Haptic(int strength) {
		if ( (connection != null) && (device != null) ) {
			try {				
				lock.lock();
				// The strength goes to the device unchanged; a UsbException leads to FAIL after
				// the lock is released.
				dCdc.setVibration(strength);
				Log.d(TAG, "Haptic: SUCCESS");
				return writeStatus.SUCCESS;
			} catch (UsbException e) {
				Log.d(TAG, "Haptic: FAILED");
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}

		Log.d(TAG, "Haptic: FAILED");
		return writeStatus.FAIL;
	}

	/** start polling the touchpad keys with a timer */
	private void EnableTouchpad(){
		
		// The timer == null test keeps repeated calls, such as a reconnect while polling still
		// runs, from creating a second timer.
		if((connection != null) && (device != null) && (timer == null)){
			
			/**
			 * wait (up to 20 attempts) until register 0x90 is read
			 * and no key is reported as pressed
			 */
			int retry = 20;
			boolean ready = false;
			// Each attempt takes and releases the lock on its own, with no delay between attempts.
			// A UsbException sets retry to 0, which ends the loop with ready still false.
			while(retry-- > 0 ){
				try{
					lock.lock();
					if(dCdc.readRegister(Parameters._CDC_STATUS)){
						if(dCdc.decodeImu().getKey().getKeyPressed() == 0){
							ready = true;
							break;
						}
					}
				} catch (UsbException e) {
					e.printStackTrace();
					retry = 0;
				} finally {
					lock.unlock();	
				}
			}

			if(ready){
				timer = new Timer();
				// Polls at once, then every MILLS_TIMER_TOUCHPAD ms. Because the lock is
				// reentrant, a listener that calls back into this service on the timer thread does
				// not deadlock.
				timer.schedule(new TimerTask(){
						
						@Override
						public void run() {
							try {
								lock.lock();
								
								if (dCdc != null) {
									int tap_event = dCdc.readKey().getKeyPressed();
		
									// Key codes 1 to 4 map to a single tap, 5 to 8 to a double
									// tap, 9 to swipe down and 10 to swipe up; 0 and codes above
									// 10 are ignored.
									if(tap_event > 0){
										if(tap_event <= 4) // single touch
											touchpadListener.onKeyChanged(touchpadEvent.SINGLE_TAP);
										else if(tap_event <= 8) // double touch
											touchpadListener.onKeyChanged(touchpadEvent.DOUBLE_TAP);
										else if(tap_event == 9)
											touchpadListener.onKeyChanged(touchpadEvent.SWIPE_DOWN);
										else if(tap_event == 10)
											touchpadListener.onKeyChanged(touchpadEvent.SWIPE_UP);
		
									}
								}
							} catch (UsbException e) {
								e.printStackTrace();
							} finally {
								lock.unlock();	
							}
						}}, 0, MILLS_TIMER_TOUCHPAD);
				Log.d(TAG, "StartTouchpad: SUCCESS");
				return;				
			}
			Log.d(TAG, "StartTouchpad: FAILED");
		}
	}
	
	/** Activate touchpad, To receive the event implement the TouchpadListener interface*/
	public void StartTouchpad(){

		// Checked before counting, so a failed start leaves the counter unchanged.
		if(touchpadListener == null)
	        throw new MissingTouchapadListenerException("TouchpadListener: no setTouchpadListener override found");
		
		// The count grows even when no link is open yet, so polling begins once the permission
		// receiver sees the counter above zero.
		touchpadEnabledCounter++;
		EnableTouchpad();
	}

	/** stop touchpad */
	public void StopTouchpad(){

		// The counter never drops below zero, and the timer is cancelled only when the last start
		// is matched.
		if(touchpadEnabledCounter > 0)
			touchpadEnabledCounter--;
		
		if((touchpadEnabledCounter == 0) && (timer != null)){
			Log.d(TAG, "StopTouchpad");
			timer.cancel();
			timer = null;
		}
	}

	/**get accelorometer x,y,z value of type int*/
	public writeStatus GetIMUAccReg(int[] values) {
		return getIMUValuesReg(values, IMUType.ACC);
	}
	
	/**get gyro x,y,z value of type int*/
	public writeStatus GetIMUGyroReg(int[] values) {
		return getIMUValuesReg(values, IMUType.GYRO);
	}
	
	/**get magneto x,y,z value of type int*/
	public writeStatus GetIMUMagReg(int[] values) {
		return getIMUValuesReg(values, IMUType.MAG);
	}
	
	/**get accelerometer x,y,z value of type float*/
	public writeStatus GetIMUAcc(float[] values) {
		return getIMUValues(values, IMUType.ACC);
	}
	
	/**get gyro x,y,z value of type float*/
	public writeStatus GetIMUGyro(float[] values) {
		return getIMUValues(values, IMUType.GYRO);
	}
	
	/**get magneto x,y,z value of type float*/
	public writeStatus GetIMUMag(float[] values) {
		return getIMUValues(values, IMUType.MAG);
	}

	/**get protocol version*/
	public writeStatus GetProtVers(byte[] values) {
		return getProtocolVersion(values);
	}
	
	/**get boot version*/
	public writeStatus GetBootVers(byte[] values) {
		return getBootVersion(values);
	}
	
	/**get application version*/
	public writeStatus GetApplVers(byte[] values) {
		return getApplicationVersion(values);
	}
	
	/**get VisionARService version*/
	public writeStatus GetVisionARServiceVers(String[] values) {
		return getVisionARServiceVers(values);
	}	
	
	/**Check Glass Connection*/
	public boolean IsConnected() {
		// Tests only the connection; dCdc and dFb are set to null together with it.
		return (connection != null);
	}	
	
	/**Check touchpad state*/
	public boolean IsTouchpadEnabled() {
		// Reports whether clients want touchpad events, not whether the timer is actually running.
		return (touchpadEnabledCounter > 0);
	}	
	
	/**
	 * Unchecked, so StartTouchpad callers need not declare it.
	 */
	public static class MissingTouchapadListenerException extends RuntimeException {
	    
		private static final long serialVersionUID = -3133620838289033267L;

		public MissingTouchapadListenerException(String message) {
	        super(message);
	    }
	}
}
