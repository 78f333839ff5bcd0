package it.zaltanor.visionar.visionarservice.VisionAR_interface;

import java.util.Arrays;

/**
 * Battery icons for the top right of the display: 24 rows of 38 grey bytes, row-major, 255 lit
 * and 0 dark. Placeholder art: each level is one lit bar from the left edge, as wide as the
 * charge it stands for, and the alert a narrow bar.
 */
public final class BatteryArrayValue {
    private BatteryArrayValue() {
    }

    private static final int ROWS = 24;
    private static final int COLUMNS = 38;

    public static final byte[] battery_100 = bar(COLUMNS);
    /**
     * Integer division makes the bars 28, 19 and 9 of the 38 columns wide.
     */
    public static final byte[] battery_75 = bar(COLUMNS * 3 / 4);
    public static final byte[] battery_50 = bar(COLUMNS / 2);
    public static final byte[] battery_25 = bar(COLUMNS / 4);
    public static final byte[] battery_alert = bar(3);

    private static byte[] bar(int width) {
        byte[] icon = new byte[ROWS * COLUMNS];
        for (int row = 0; row < ROWS; row++) {
            // The end index is exclusive, so any width up to COLUMNS keeps each bar inside its own
            // row.
            Arrays.fill(icon, row * COLUMNS, row * COLUMNS + width, (byte) 255);
        }
        return icon;
    }
}
