/*
 * Holds fixed values for talking to the glasses: display size, USB identifiers, interface and
 * endpoint numbers, UART settings, frame header bytes, command and register codes, touch key
 * codes, error codes and bitmap header sizes. It also has two enums that map stop-bit and parity
 * choices to integer codes. The private constructor keeps it a holder of constants only, and
 * DeviceFb takes its display size, frame bytes and framebuffer interface and endpoint indices from
 * here.
 */
package it.zaltanor.visionar.visionarservice.VisionAR_interface;

/**
 * Defines constants for eRGlasses protocol.
 */
public final class Parameters {
    private Parameters() {
    }

    /**
     * Equals FILE_HEADER_SIZE + INFO_HEADER_SIZE, that is 14 + 124.
     */
    public static final int HEADER_SIZE = 138;

    /**
     * WIDTH × HEIGHT = 419 × 138 = 57822, the size of the pixel payload DeviceFb sends at one byte
     * per pixel.
     */
    public static final int WIDTH = 419;

    /**
     * The resolution of the screen.
     */
    public final static int HEIGHT = 138;
    public final static boolean USE_UART6 = true;

    // UART6 baud rate: 1MBaud
    public final static int UART6_BAUD_RATE = 1000000;

    // UART7 baud rate: 460.8KBaud
    public final static int UART7_BAUD_RATE = 460800;

    // Stop Bit, Parity Option
    public static final StopBit STOP_BIT = StopBit.ONE;
    public static final Parity PARITY = Parity.NONE;
    public static final int DATA_BITS = 8;

    // UART Flow control
    public static final int FLOW_RTS_CTS = 0x100;

    // Set RS232 Control
    public static final int SET_RTS_HIGH = 0x202;

    public static final String ERGLASS_VENDOR_NAME = "EyeTechLab";
    public static final int ERGLASS_VID = 0x0483;
    public static final int ERGLASS_PID = 0xa306;

    private static final int REQUEST_TYPE = 0x80;
    private static final int REQUEST = 6;
    private static final int REQ_VALUE = 0x200;
    private static final int REQ_INDEX = 0;
    private static final int LENGTH = 9;
    private static final int TIMEOUT = 2000;

    // defs
    public final static byte SOH = 0x01;
    public final static byte FLC = 0x01;

    public final static byte RESPONSE = 0x02;

    public final static byte _CDC_VERSION = (byte) 0x81;
    public final static byte _CDC_STATUS = (byte) 0x90;
    public final static byte _CDC_GENERAL = (byte) 0xA4;
    public final static byte _CDC_RGB = (byte) 0xA1;
    public final static byte _CDC_HAPTIC = (byte) 0xA2;

    // NODE
    public final static int USB_INT_FB = 3;
    public final static int USB_INT_CDC = 1;

    // DATA ENDPOINTS
    public final static int FB_IN_EP = 0x81;
    public final static int FB_OUT_EP = 0x01;
    /**
     * Setting the 0x80 bit marks an IN endpoint address, so this is 0x82; the CDC addresses below
     * follow the same rule, with 0x83 for in and 0x84 for commands.
     */
    public final static int FB_CMD_EP = 0x02 | 0x80;

    public final static int CDC_IN_EP3 = 0x03 | 0x80;
    public final static int CDC_OUT_EP3 = 0x03;
    public final static int CDC_CMD_EP3 = 0x04 | 0x80;

    public final static int USB_ENDP_CDC_IN = 1;
    public final static int USB_ENDP_CDC_OUT = 0;
    /**
     * Unlike the *_EP addresses above, the USB_ENDP_* values are positions in an interface's
     * endpoint list; DeviceFb passes USB_ENDP_FB_OUT to getEndpoint.
     */
    public final static int USB_ENDP_FB_OUT = 0;

    public final static int SINGLE_TAP_1 = 1;
    public final static int SINGLE_TAP_2 = 2;
    public final static int SINGLE_TAP_3 = 3;
    public final static int SINGLE_TAP_4 = 4;
    public final static int DOUBLE_TAP_1 = 5;
    public final static int DOUBLE_TAP_2 = 6;
    public final static int DOUBLE_TAP_3 = 7;
    public final static int DOUBLE_TAP_4 = 8;
    public final static int SWIPE_DOWN = 9;
    public final static int SWIPE_UP = 10;

    /**
     * Lists the ten key codes in ascending order, so index k holds code k + 1.
     */
    public static final int[] tb_eRGlassKeys = {SINGLE_TAP_1, SINGLE_TAP_2, SINGLE_TAP_3,
            SINGLE_TAP_4, DOUBLE_TAP_1, DOUBLE_TAP_2,
            DOUBLE_TAP_3, DOUBLE_TAP_4, SWIPE_DOWN, SWIPE_UP};

    /**
     * Zero means success, and each failure code is negative, from -1 to -11.
     */
    public final static int SMARTEYEGLASS_ERR_OK = 0;
    public final static int SMARTEYEGLASS_ERR_SYSTEM = -1;
    public final static int SMARTEYEGLASS_ERR_MEM_SHORT = -2;
    public final static int SMARTEYEGLASS_ERR_RCV_MEM_SHORT = -3;
    public final static int SMARTEYEGLASS_ERR_REQ_DUPE = -4;
    public final static int SMARTEYEGLASS_ERR_SENDING = -5;
    public final static int SMARTEYEGLASS_ERR_SDP_STG_ERR = -6;
    public final static int SMARTEYEGLASS_ERR_INIT_ERR = -7;
    public final static int SMARTEYEGLASS_ERR_NOT_RCV_REQ = -8;
    public final static int SMARTEYEGLASS_ERR_PARAM_LONG = -9;
    public final static int SMARTEYEGLASS_ERR_RCV_BUF_ERR = -10;
    public final static int SMARTEYEGLASS_ERR_QUEUE_FULL = -11;

    // Contants
    public final static int MAX_BITMAP_WIDTH = 419;
    public final static int MAX_BITMAP_HEIGHT = HEIGHT;
    public final static int FILE_HEADER_SIZE = 14;
    public final static int INFO_HEADER_SIZE = 124;
    /**
     * Each position is the 14-byte file header plus an offset inside the info header, giving 18,
     * 22 and 28.
     */
    public final static int BITMAP_HEADER_WIDTH_POS = 14 + 4;
    public final static int BITMAP_HEADER_HEIGHT_POS = 14 + 8;
    public final static int BITMAP_HEADER_COLOR_POS = 14 + 14;
    public final static int BITMAP_COLOR = 32;
    /**
     * Equals 419 × 138 pixels plus the 14 + 124 header bytes: 57822 + 138 = 57960.
     */
    public final static int MAX_BITMAP_SIZE = 57960;
    public final static int BYTE_MASK = 0xFF;
    public final static int SHORT_MASK = 0xFFFF;
    /**
     * DeviceFb uses this as the checksum start, so the XOR begins at the command byte at index 5;
     * with + 2 added, it also gives the seven non-payload bytes of a frame.
     */
    public final static int HEADER_LEN = 5;

    // tag: ID
    public static final byte eRCMD_BITMAP = SOH;
    /**
     * The bitmap code above reuses SOH, 0x01; DeviceFb writes the bitmap and register codes into
     * byte 5 of its frames.
     */
    public static final byte eRCMD_REGISTER = 0x11;

    // register cmd
    public static final byte REG_CONTRAST = 0x24;
    public static final byte REG_BRIGHTNESS = 0x25;

    /**
     * Each constant carries an integer code read back with valueOf(), an overload distinct from
     * the enum's built-in valueOf(String).
     */
    public enum StopBit {
        ONE(0),
        OPF(1),
        TWO(2);

        private final int value;

        private StopBit(int value) {
            this.value = value;
        }

        public int valueOf() {
            return value;
        }
    }

    /**
     * Same pattern as StopBit, with codes from NONE 0 through SPACE 4 read back by valueOf().
     */
    public enum Parity {
        NONE(0),
        ODD(1),
        EVEN(2),
        MARK(3),
        SPACE(4);

        private final int value;

        private Parity(int value) {
            this.value = value;
        }

        public int valueOf() {
            return value;
        }
    }
}
