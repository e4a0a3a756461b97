package com.melvonix.android.framework.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.NonNull;

public class DisplayUtils {

    // ------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------

    // Return screen width in pixel
    public static int getWidthPixel(@NonNull Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // Return view width in pixel with divisor (i.e. divisor 2 means return half of screen width)
    public static int getViewWidthPixel(@NonNull Context context, int divisor) {
        // Integer division: 1080 pixels with divisor 2 gives 540. Divisor 0 throws
        // ArithmeticException.
        return getWidthPixel(context) / divisor;
    }

    public static int convertToDp(@NonNull Context context, int pixel) {
        // pixel 10 at density 2.0 gives 5. Any fraction is truncated.
        float dp = pixel / context.getResources().getDisplayMetrics().density;
        return (int) dp;
    }

    public static int convertDpToPx(int dp, DisplayMetrics metrics) {
        // Rounded, not truncated: 3 dp at density 1.5 gives 4.5, which becomes 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, metrics));
    }
}
