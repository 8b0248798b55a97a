/*
 * Wraps InputMethodManager to show or hide the soft keyboard for a given text box.
 */
package com.belletor.totalk.chat;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Soft keyboard handling for the chat input.
 */
public class ChatViewHelper {

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard whether it was shown explicitly or implicitly.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, EditText editText) {
        // Focus comes first because showSoftInput acts on a view that has focus.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Called when the list starts to be dragged: the keyboard goes away and the text box gives up
     * its focus.
     */
    public static void updateInputState(Activity activity, EditText editText) {
        hideKeyboard(activity, editText);
        // Clearing focus after hiding keeps the box from holding the cursor while the list
        // scrolls.
        editText.clearFocus();
    }
}
