/*
 * Drives a USB CDC serial device. The constructor finds the data and control interfaces, then
 * either claims them through open() or falls back to fixed endpoint indices, and finally sends the
 * line coding. Each register query is a framed 9-byte write through write(byte[], int), followed
 * by a bulk read into mReadBuffer. decodeImu and decodeVersion then parse that buffer from offset
 * 6. readStatus caches the decoded status for 50 ms, and readKey and readImu serve from that
 * cache. The endpoints and mReadBuffer are static, so all instances share them and the last
 * assignment wins.
 */
package it.zaltanor.visionar.visionarservice.VisionAR_interface;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceCdc {
	private static final int SET_LINE_CODING_REQ = 0x20;     // SET_LINE_CODING REQUEST NUMBER (host -> device)
	private static final int REQ_TYPE = 0x21;                // REQUEST TYPE: CLASS request and SET request. To: INTERFACE
	private static final int READ_BUFF_SIZE = 512;    // DATA array size for received packet layer
	private static final int BUF_SIZE = 7;    // LINE CODING BUFFER SIZE
	private static final int DIVIDE_SIZE = 4096;             // SIZE for dividing buffer for CDC (writing)
	private static final int STATUS_READ_TIME = 50;
	private static final String TAG = "VARServ";

	private static final float GI = 9.80665f;
	private static final float MAX_GYR = 245f;
	private static final float MAX_MAG = 50f;
	private static final float MAX_ACC = 2*GI;
	/**
	 * CONV_GYR is MAX_GYR in rad/s divided by 32767: 245 × π/180 ≈ 4.2761, and 4.2761 / 32767 ≈
	 * 0.00013050. A raw reading of 32767 therefore maps to 245 °/s.
	 */
	public static final float CONV_GYR = 0.00013049888F;
	/**
	 * CONV_ACC is MAX_ACC divided by 32767: 2 × 9.80665 = 19.6133, and 19.6133 / 32767 ≈
	 * 0.00059857. A raw reading of 32767 therefore maps to 2 g in m/s².
	 */
	public static final float CONV_ACC = 0.0005985687F;
	/**
	 * CONV_MAG is MAX_MAG divided by 32767: 50 / 32767 ≈ 0.0015259.
	 */
	public static final float CONV_MAG = 0.0015259255F;
	private static final int TIMEOUT = 1000;
	private final UsbDeviceConnection mConnection;
	private UsbInterface dataInterface = null;
	private UsbInterface controlInterface = null;
	private final Object portLock = new Object();	// Port lock: only one thread at a time may claim or release the interfaces
	/**
	 * Every reply is read into this one buffer, whether from readRegister, readVersion or
	 * setVibration, and the decode methods parse whatever the latest read left in it. A short read
	 * therefore leaves tail bytes from an earlier, longer reply in place.
	 */
	private final static byte[] mReadBuffer = new byte[1000];	// DATA buffer for received packet layer
	private static UsbEndpoint writeEndpoint,readEndpoint;
	/**
	 * Time in ms of the last successful status read. Its initial value of 0 makes the first
	 * readStatus call always read the device.
	 */
	private long statusReadTime=0;
	/**
	 * Latest decoded status frame, which stays null until readStatus first succeeds. readKey and
	 * readImu hand out parts of it.
	 */
	private ErData statusRegister=null;
	/**
	 * readRegister holds this lock across its write and its read, so two calls on the same
	 * instance cannot interleave a request with another call's reply.
	 */
	private Lock lock=new ReentrantLock();

	/**
	 * Sensor values as decodeImu builds them. Each one is a signed 16-bit reading in the range
	 * -32768 to 32767.
	 */
	public static class ErImu {
		public int imu_accX;
		public int imu_accY;
		public int imu_accZ;

		public int imu_gyroX;
		public int imu_gyroY;
		public int imu_gyroZ;

		public int imu_magX;
		public int imu_magY;
		public int imu_magZ;

		int als;	// Ambient Light Sensor
		int compass;
		boolean error;
	}

	public static class ErKey {
		boolean error;
		int key_pressed;

		@Override
		public String toString() {
			return String.valueOf(key_pressed);
		}

		/**
		 * Read-and-clear: a second call returns 0 until readStatus decodes a new press. readStatus
		 * depends on this clearing, so it carries a press forward only while the press is still
		 * unconsumed.
		 */
		public int getKeyPressed() {
			int retVal=key_pressed;
			key_pressed=0;
			return retVal;
		}
	}

	/**
	 * Firmware version bytes, which decodeVersion copies in field order from reply bytes 6 to 15.
	 */
	public static class ErVersion {
		byte protocol_major;
		byte protocol_minor;

		byte boot_major;
		byte boot_minor;

		byte appl_major;
		byte appl_minor;
		byte appl_patch;
		byte appl_day;
		byte appl_month;
		byte appl_year;
		boolean error;

		@Override
		public String toString() {
			return "Protocol: " + this.protocol_major + "." + this.protocol_minor + LINE_SEP
					+ "Boot: " + this.boot_major + "." + this.boot_minor + LINE_SEP
					+ "Appl. : " + this.appl_major + "." + this.appl_minor + "." + this.appl_patch + " - " + this.appl_day + "-" + this.appl_month + "-" + this.appl_year + LINE_SEP
					+ "Error : " + this.error;
		}

		public byte[] getProtocolVersion() {
			return new byte[]{protocol_major, protocol_minor};
		}

		public byte[] getBootVersion() {
			return new byte[]{boot_major, boot_minor};
		}

		public byte[] getApplicationVersion() {
			return new byte[]{appl_major, appl_minor, appl_patch, appl_day, appl_month, appl_year};
		}
	}

	/**
	 * Bit fields of the 32-bit status word, split out by decodeStatus. Each char holds a small
	 * integer, not a character.
	 */
	public static class ErStatus {
		char status_fb;
		char status_cdc;
		char error_active;
		char imu_calibrated;
		char imu_calibration;
	}

	/**
	 * One decoded status reply. readStatus keeps the latest one in statusRegister.
	 */
	public static class ErData {
		ErKey keyb;
		ErImu erImu;
		ErStatus erStatus;

		@Override
		public String toString() {
			// status_fb and status_cdc are looked up by value in st_fb and st_cdc, which name
			// values 0 to 6 and 0 to 8 respectively.
			return "Status Fb: " + st_fb[this.erStatus.status_fb] + LINE_SEP
					+ "Status Cdc: " + st_cdc[this.erStatus.status_cdc] + LINE_SEP
					+ "Imu on calibration: " + this.erStatus.imu_calibration + LINE_SEP
					+ "Imu calibrated: " + this.erStatus.imu_calibrated + LINE_SEP
					+ "Imu Acc. X: " + this.erImu.imu_accX + LINE_SEP
					+ "Imu Acc. Y: " + this.erImu.imu_accY + LINE_SEP
					+ "Imu Acc. Z: " + this.erImu.imu_accZ + LINE_SEP
					+ "Imu Gyro. X: " + this.erImu.imu_gyroX + LINE_SEP
					+ "Imu Gyro. Y: " + this.erImu.imu_gyroY + LINE_SEP
					+ "Imu Gyro. Z: " + this.erImu.imu_gyroZ + LINE_SEP
					+ "Imu Mag. X: " + this.erImu.imu_magX + LINE_SEP
					+ "Imu Mag. Y: " + this.erImu.imu_magY + LINE_SEP
					+ "Imu Mag. Z: " + this.erImu.imu_magZ + LINE_SEP
					+ "Compass: " + this.erImu.compass + LINE_SEP
					+ "Imu Als: " + this.erImu.als + LINE_SEP
					+ "Error: " + this.erImu.error + LINE_SEP;
		}

		public ErKey getKey() {
			return this.keyb;
		}
		public ErImu getImu(){
			return this.erImu;
		}
		
	}

	static String[] st_fb = {"Init", "Start", "Idle", "Header", "Checksum", "Payload", "Error"};
	static String[] st_cdc = {"Init", "Start", "Idle", "Header", "Checksum", "Payload", "Reply", "Send", "Error"};
	private static final byte[] led = new byte[3];

	private static final String LINE_SEP = System.getProperty("line.separator");

	public DeviceCdc(UsbDeviceConnection connection, UsbDevice device) {
		int nInterfaces;

		mConnection = connection;
		// CDC Interface Find
		nInterfaces = device.getInterfaceCount();
		for (int i = 0; i < nInterfaces; i++) {
			UsbInterface intf = device.getInterface(i);
			// 0x0A is the USB CDC data class and 0x02 the communications class. If several
			// interfaces share a class, the last one found is kept.
			if (intf.getInterfaceClass() == 0x0A) {
				dataInterface = intf;
			} else if (intf.getInterfaceClass() == 0x02) {
				controlInterface = intf;
			}
		}

		// If either interface is missing, endpoints come from fixed Parameters indices and no
		// interface is claimed. Otherwise open() claims both interfaces and takes the endpoints
		// from the data interface.
		if (dataInterface == null || controlInterface == null) {
			if (device != null)
				assignEndPoint(device);
		} else if (!open())
			Log.d(TAG, "DeviceCdc opening: FAILED");

		// This runs after either branch above. A failure here or in open() is only logged, so
		// construction never reports an unusable port.
		if (!setLineCoding())
			Log.d(TAG, "SetLineCoding: FAILED");
	}

	private void assignEndPoint(UsbDevice device) {
		// assign accepts only interrupt endpoints. If the indexed endpoint has another type, the
		// static field keeps its previous value, which may be null.
		UsbInterface ui = device.getInterface(Parameters.USB_INT_CDC);
		assign(ui.getEndpoint(Parameters.USB_ENDP_CDC_IN), 2);
		assign(ui.getEndpoint(Parameters.USB_ENDP_CDC_OUT), 3);
	}

	// type 2 selects the read endpoint, type 3 the write endpoint
	private void assign(UsbEndpoint endpoint, int type) {
		if (endpoint != null) {
			int direction = endpoint.getDirection();
			int endpointType = endpoint.getType();
			if (direction == UsbConstants.USB_DIR_IN && endpointType == UsbConstants.USB_ENDPOINT_XFER_INT && type == 2)
				readEndpoint = endpoint;
			if (direction == UsbConstants.USB_DIR_OUT && endpointType == UsbConstants.USB_ENDPOINT_XFER_INT && type == 3)
				writeEndpoint = endpoint;
		}
	}


	/**
	 * open
	 */
	public boolean open() {

		// Passing true for force lets Android detach a kernel driver that already holds the
		// interface.
		synchronized (portLock) {

			if (!mConnection.claimInterface(dataInterface, true)) return false;
			if (!mConnection.claimInterface(controlInterface, true))
				return false;

			int N_endpoint = dataInterface.getEndpointCount();
			int direction;

			// If several endpoints share a direction, the last one scanned is kept.
			for (int i = 0; i < N_endpoint; i++) {
				UsbEndpoint ep = dataInterface.getEndpoint(i);
				direction = ep.getDirection();
				if (direction == UsbConstants.USB_DIR_OUT) {
					writeEndpoint = ep;
				} else if (direction == UsbConstants.USB_DIR_IN) {
					readEndpoint = ep;
				}
			}

			// check if all endpoints are found
			return writeEndpoint != null && readEndpoint != null;
		}
	}

	/**
	 * close
	 */
	public void close() {

		// Release is skipped for any interface that was never found. The endpoints and the
		// connection itself are left as they are.
		synchronized (portLock) {
			if (dataInterface != null)
				mConnection.releaseInterface(dataInterface);
			if (controlInterface != null)
				mConnection.releaseInterface(controlInterface);

		}
	}

	/**
	 * setLineCoding
	 */
	public boolean setLineCoding() {
		ByteBuffer txParams;
		int retValue;

		// Line coding structure for the CDC SET_LINE_CODING request
		txParams = ByteBuffer.allocate(BUF_SIZE);
		// The CDC line coding structure is little-endian.
		txParams.order(ByteOrder.LITTLE_ENDIAN);
		// The seven bytes are a 4-byte rate followed by one byte each for stop bits, parity and
		// data bits, which fills BUF_SIZE exactly.
		txParams.putInt(Parameters.UART6_BAUD_RATE);           //Data rate
		txParams.put((byte) Parameters.STOP_BIT.valueOf());    //Number of stop bits
		txParams.put((byte) Parameters.PARITY.valueOf());      // Parity
		txParams.put((byte) Parameters.DATA_BITS);             //Number of Data bits

		// wValue and wIndex are both 0, so the request targets interface 0 whichever interfaces
		// the constructor found.
		retValue = mConnection.controlTransfer(REQ_TYPE, SET_LINE_CODING_REQ, 0, 0, txParams.array(), 0, txParams.capacity(), TIMEOUT);
		// the transferred length must equal the line coding buffer size
		return retValue == txParams.capacity();
	}

	/**
	 * write
	 */
	public int write(byte[] src, int length) throws UsbException {  //src is buffer storing the transmitted data
		// BULK TRANSFER
		int offset = 0;
		if (mConnection == null) {
			throw new UsbException("no connection available");
		} else {
			while (offset < length) {
				int writeLength;
				int amtWritten;
				// Data goes out in chunks of at most DIVIDE_SIZE. For example, a length of 10000
				// is sent as 4096, 4096 and 1808 bytes when each transfer completes fully.
				writeLength = Math.min(length - offset, DIVIDE_SIZE);
				amtWritten = mConnection.bulkTransfer(writeEndpoint, src, offset, writeLength, TIMEOUT);
				// A negative result from any chunk is returned as is, so bytes already sent are
				// not reported. A result of 0 leaves offset unchanged, and the same chunk is sent
				// again.
				if (amtWritten < 0) {
					return amtWritten;
				}
				// advance the offset by the amount already written
				offset += amtWritten;
			}
			// Equals length once every chunk has gone through. A length of 0 sends nothing and
			// returns 0.
			return offset;
		}
	}

	public int read(byte[] dest) throws UsbException {
		if (mConnection == null) {
			throw new UsbException("no connection available");
		} else {
			if (dest == null) {
				return -1;
			} else {
				// Reads at most dest.length bytes and returns the count, or a negative value on
				// failure or after TIMEOUT ms. The rest of dest keeps its old contents.
				return mConnection.bulkTransfer(readEndpoint, dest, dest.length, TIMEOUT);
			}
		}
	}
	/**
	 * Pairs the queued write with read(UsbRequest), which waits for that write to complete before
	 * it queues the read.
	 */
	private byte[] writeInt(byte[] src, int timeout) throws UsbException{
		return read(write(src));
	}

	public byte[] read(UsbRequest usbRequest) throws UsbException {
		if (mConnection == null) throw new UsbException("no connection available");
		ByteBuffer buffer = ByteBuffer.allocate(READ_BUFF_SIZE);
		// requestWait() blocks until any request on this connection completes. Only if that
		// request is the write passed in does a 512-byte read get queued; otherwise null is
		// returned without reading.
		if (usbRequest.equals(mConnection.requestWait())) {
			UsbRequest myUsbRequest = new UsbRequest();
			myUsbRequest.initialize(mConnection, readEndpoint);
			if (myUsbRequest.queue(buffer)) {
				try {
					// Waits up to TIMEOUT ms. The whole 512-byte array is returned, so bytes past
					// the received length are the zeros from allocate.
					mConnection.requestWait(TIMEOUT);
				} catch (TimeoutException e) {
					e.printStackTrace();
					return null;
				}
				return buffer.array();
			}
		}

		return null;
	}


	public UsbRequest write(byte[] bytes) throws UsbException {
		if (mConnection == null) throw new UsbException("no connection available");
		// The buffer is sized to bytes.length and flipped after put, so position 0 and the limit
		// bound the data to send. The request is queued without waiting, and the caller must pass
		// it to read(UsbRequest) to wait for its completion.
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
		UsbRequest request = new UsbRequest();
		request.initialize(mConnection, writeEndpoint);
		buffer.put(bytes);
		buffer.flip();
		request.queue(buffer);

		return request;
	}

	/**
	 * Read the status register, at most once every STATUS_READ_TIME ms
	 */

	public boolean readStatus() throws UsbException {
		long millis=System.currentTimeMillis();
		// For example, if the last read was at 1000 ms, a call at 1040 ms returns true from the
		// cache, while a call at 1051 ms reads again. A failed read changes neither the cache nor
		// the timestamp, so the next call retries.
		if((millis - statusReadTime)>STATUS_READ_TIME) {
			// Read Status
			if(readRegister(Parameters._CDC_STATUS)) {
				statusReadTime = millis;
				// The old key must be captured before decodeImu replaces statusRegister. A new
				// nonzero key still takes priority over it.
				int lastKey = statusRegister != null ? statusRegister.keyb.key_pressed : 0;
				statusRegister = decodeImu();

				// keep the previous key press if the new reading reports none
				if (lastKey != 0 && statusRegister.keyb.key_pressed==0)
					statusRegister.keyb.key_pressed = lastKey;
				return true;
			}
			else
				return false;
		} else
			return true;
	}

	public ErKey readKey() throws UsbException {
		if(!readStatus())
			throw new UsbException("Status Register reading failure");
		// Returns the ErKey of the cached frame. Consuming it with getKeyPressed clears it in that
		// shared object.
		return statusRegister.getKey();
	}
	public boolean readRegister(byte regID) throws UsbException {
		int readLength;
		// The frame carries regID twice after five fixed bytes. Only the status register is
		// supported; any other ID returns false without touching the device.
		byte[] readRegisterDescriptor={0x01,0x01,0x02,0x00,0x02,regID,regID,0,0};
		if(regID!=Parameters._CDC_STATUS) return false;

		lock.lock();
		try {
			if (mConnection != null) {
				if(write(readRegisterDescriptor,9)>0)
				{
					// A read of zero bytes still counts as success, and decodeImu then parses the
					// earlier contents of mReadBuffer.
					readLength=read(mReadBuffer);
					if (readLength < 0) {
						Log.d(TAG,"readRegister: FAILED");
						return false;				
					}
					return true;
				}
			}
			return false;
		} finally {
			lock.unlock();
		}
	}
	public ErImu readImu() throws UsbException{
		if(!readStatus()) throw new UsbException("Status Register reading failure");
		// The data may be up to STATUS_READ_TIME ms old, because readStatus serves from its cache.
		return  statusRegister.getImu();
	}


	/**
	 * Read the version
	 *
	 */
	public ErVersion readVersion() throws UsbException {
		int readLength;
		byte[] readCurrentVersion={0x01, 0x01, 0x02, 0x00, 0x02, Parameters._CDC_VERSION, Parameters._CDC_VERSION, 0x00, 0x00};

		// A failed request or read throws, so no stale bytes of mReadBuffer come back.
		if(write(readCurrentVersion,9)>0){
			readLength=read(mReadBuffer);
			if (readLength < 0) {
				Log.d(TAG,"readVersion: FAILED");
				throw new UsbException("Version reading failure");
			}
		}	
		else
			throw new UsbException("Version request failure");

		// decodeVersion parses mReadBuffer from offset 6, so only bytes 6 to 15 of the reply are
		// used.
		return decodeVersion();
	}

	/** Set Vibration
	 * @param vibration: Vibration to set
	 * @throws UsbException 
	 */
	public void setVibration(int vibration) throws UsbException {
		int setVibrationLength = 13;
		byte[]	setVib = new byte[]{
			0x01, 0x01, 0x06, 0x00, 0x06, Parameters._CDC_HAPTIC, 0x01, 0x00,
			(byte) (vibration&0xff), (byte) ((vibration>>8) & 0xff), 0x48, 0x00, 0x00};
			// The vibration value goes little-endian into bytes 8 and 9, and the checksum
			// overwrites byte 10. The call XORs bytes 5 to 9. For example, vibration 300 = 0x012C
			// puts 0x2C and 0x01 there; that 0x01 cancels the 0x01 at byte 6, leaving _CDC_HAPTIC
			// ^ 0x2C.
			int checkSum= DeviceCdc.calculateCheckSum(setVib, setVibrationLength-2,5);
			setVib[10] = (byte) checkSum;

			// A negative write result skips the read without notice, and a failed read is only
			// logged.
			if(write(setVib,setVibrationLength)>0)
				if (read(mReadBuffer) < 0) {
					Log.d(TAG,"setVibration: FAILED");
				}
	}

	/**
	 * XORs bytes from startOfCheck up to but not including checkSize-1, and returns 0 when that
	 * range is empty. Bytes are sign-extended, so the int can be negative, but its low 8 bits are
	 * the byte-wise XOR, which is all a cast to byte keeps.
	 */
	public static int calculateCheckSum(byte[] checkBuffer, int checkSize,int startOfCheck){
		int checkSum=0;
		for(int i=startOfCheck;i<checkSize-1;i++){
			checkSum=checkSum ^ checkBuffer[i];
		}
		return checkSum;
	}


	private ErStatus decodeStatus(int statusInt){

		ErStatus retVal=new ErStatus();
		
		// For example, 0x0325 gives status_fb 5, status_cdc 2, error_active 1, imu_calibrated 1
		// and imu_calibration 0.
		retVal.status_fb=(char) ((statusInt)&0xf);
		retVal.status_cdc=(char) ((statusInt>>4)&0xf);
		// Bits 8 and 9 are one-bit flags, below the calibration field at bit 10.
		retVal.error_active=(char) ((statusInt>>8)&0x1);
		retVal.imu_calibrated=(char) ((statusInt>>9)&0x1);
		retVal.imu_calibration=(char) ((statusInt>>10)&0xf);

		return retVal;
	}

	private ErVersion decodeVersion(){
		ErVersion version;

		// The copy drops the first six reply bytes, so tmpVal[0..9] hold reply bytes 6 to 15.
		// tmpVal is 1000 bytes long, and its last six bytes stay zero.
		byte[] tmpVal = new byte[mReadBuffer.length];
		System.arraycopy(mReadBuffer, 6, tmpVal, 0, mReadBuffer.length - 6);

		version = new ErVersion();
		version.protocol_major = tmpVal[0];
		version.protocol_minor = tmpVal[1];
		version.boot_major = tmpVal[2];
		version.boot_minor = tmpVal[3];
		version.appl_major = tmpVal[4];
		version.appl_minor = tmpVal[5];
		version.appl_patch = tmpVal[6];
		version.appl_day = tmpVal[7];
		version.appl_month = tmpVal[8];
		version.appl_year = tmpVal[9];

		return version;
	}

	public ErData decodeImu() {
		// copy the payload without the 6-byte header; the frame is not checked
		byte[] tmpVal = new byte[mReadBuffer.length];
		System.arraycopy(mReadBuffer, 6, tmpVal, 0, mReadBuffer.length - 6);
		ErData retValue;
		int erStat;

		int [] key=new int[4];

		// Little-endian: every byte but the highest is taken unsigned.
		erStat = (tmpVal[0] & 0xff) + ((tmpVal[1] & 0xff)<<8) + ((tmpVal[2] & 0xff)<<16) + (tmpVal[3]<<24);

		ErKey keyb = new ErKey();
		ErImu erImu = new ErImu();
		retValue = new ErData();
		keyb.key_pressed = 0;
		keyb.error = false;

		// The status word comes from reply bytes 6 to 9. The sensor pairs below start right after
		// it, at reply byte 10.
		retValue.erStatus=decodeStatus(erStat);

		// Little-endian 16-bit pairs: the low byte unsigned, the high byte signed.
		erImu.imu_accX  = (tmpVal[4+0] & 0xff) + (tmpVal[4+1] << 8);
		// For example, a low byte of 0x10 with a high byte of 0xFF gives 16 + (-1 << 8) = -240,
		// which is the signed value of 0xFF10.
		erImu.imu_accY  = (tmpVal[4+2] & 0xff) + (tmpVal[4+3] << 8);
		erImu.imu_accZ  = (tmpVal[4+4] & 0xff) + (tmpVal[4+5] << 8);
		erImu.imu_gyroX = (tmpVal[4+6] & 0xff) + (tmpVal[4+7] << 8);
		erImu.imu_gyroY = (tmpVal[4+8] & 0xff) + (tmpVal[4+9] << 8);
		erImu.imu_gyroZ = (tmpVal[4+10] & 0xff) + (tmpVal[4+11] << 8);
		erImu.imu_magX  = (tmpVal[4+12] & 0xff) + (tmpVal[4+13] << 8);
		erImu.imu_magY  = (tmpVal[4+14] & 0xff) + (tmpVal[4+15] << 8);
		erImu.imu_magZ  = (tmpVal[4+16] & 0xff) + (tmpVal[4+17] << 8);
		erImu.als  = (tmpVal[4+18] & 0xff) + (tmpVal[4+19] << 8);
		// The char cast turns a negative byte into 0xFF80 or above, which is a positive int. Any
		// nonzero key byte therefore passes the key[i] > 0 test below.
		key[0] = (char) tmpVal[4+20];
		key[1] = (char) tmpVal[4+21];
		key[2] = (char) tmpVal[4+22];
		key[3] = (char) tmpVal[4+23];
		// The compass field follows the four key bytes, at reply bytes 30 and 31.
		erImu.compass  = ((tmpVal[4+24] & 0xff) + (tmpVal[4+25] << 8));

		keyb.key_pressed=0;

		// Each assignment overwrites the previous one, so only one key is reported: the last match
		// in the last nonzero byte. For example, key bytes 0x11, 0, 0, 0 set tb_eRGlassKeys[0] and
		// then tb_eRGlassKeys[4], which is the value that stays.
		for (int i=0;i<4;i++){
			{
			    if (key[i] > 0)
			    	keyb.key_pressed=Parameters.tb_eRGlassKeys[i];
			    if ((key[i] & 0x10) > 0)
			    	keyb.key_pressed=Parameters.tb_eRGlassKeys[i+4];
			    if ((key[i] & 0x20) > 0)
			    	keyb.key_pressed=Parameters.tb_eRGlassKeys[8];
			    if ((key[i] & 0x40) > 0)
			    	keyb.key_pressed=Parameters.tb_eRGlassKeys[9];
			    key[i]=key[i] & 0x1f;  // we are interested only about the first 5 bits
			}
		}
		
		retValue.erImu = erImu;
		retValue.keyb = keyb;

		return retValue;
	}

}
