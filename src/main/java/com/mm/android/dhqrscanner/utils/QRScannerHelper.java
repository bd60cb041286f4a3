package com.mm.android.dhqrscanner.utils;

import android.content.Context;
import android.content.res.Configuration;

public class QRScannerHelper {

    /**
     * True when the current configuration is portrait; camera frames are then rotated.
     */
    public static boolean isPortOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * dp to pixels by the display density, rounded.
     */
    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
