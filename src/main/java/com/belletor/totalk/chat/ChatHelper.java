/*
 * Measures the bottom inset that the chat screen treats as its baseline when no keyboard is shown.
 */
package com.belletor.totalk.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

/**
 * Helpers for the chat screen.
 */
public class ChatHelper {

    /**
     * A height in px: the gap between the window's bottom and the bottom of its visible frame
     * while no keyboard is shown (the navigation bar, or 0 without one).
     * The chat screen compares the current gap with it, so only a larger gap counts as a keyboard.
     * Before the window has been laid out, the navigation bar's height stands in for it.
     */
    public static int getNavigationBarHeight(Context context) {
        if (context instanceof Activity) {
            View decor = ((Activity) context).getWindow().getDecorView();
            if (decor.getRootView().getHeight() > 0) {
                Rect rect = new Rect();
                decor.getWindowVisibleDisplayFrame(rect);
                // Math.max keeps the result at 0 when the visible frame reaches past the root's
                // bottom; for example, a root height of 1920 and a frame bottom of 1776 give 144.
                return Math.max(0, decor.getRootView().getHeight() - rect.bottom);
            }
        }
        // Looked up by name among the platform's resources; an id of 0 means no such dimension,
        // and the result is 0.
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
