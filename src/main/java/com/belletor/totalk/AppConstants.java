/*
 * Holds app-wide constants: two colors as packed ARGB ints and the RGB_565 bitmap format.
 */
package com.belletor.totalk;

import android.graphics.Bitmap;
import android.graphics.Color;

public class AppConstants {
    public static final int primaryColor = Color.rgb(29,103,203);
    public static final int textColor = Color.rgb(0x33, 0x33, 0x33);
    public static final Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
}
