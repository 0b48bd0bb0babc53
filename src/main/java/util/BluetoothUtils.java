/*
 * Static helpers: hex text of byte arrays for logs, and conversion from dp to pixels.
 */
package util;

import android.content.Context;
import android.util.TypedValue;

public class BluetoothUtils {

    /**
     * Renders a frame as space-separated unsigned byte values in hex, for the logs.
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two upper-case hex digits and a space, e.g. -1 gives "FF "; trim
            // removes the last space, and an empty array gives an empty string.
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
