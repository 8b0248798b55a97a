/*
 * Stand-in for com.polites.android.GestureImageView, the pinch-zoom ImageView of the
 * "gesture-imageview" library (not served from Maven Central). ImageViewFragment only sets its
 * bitmap, visibility and click listener, so a plain ImageView does; it does not zoom.
 */
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

    public GestureImageView(Context context) {
        super(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
