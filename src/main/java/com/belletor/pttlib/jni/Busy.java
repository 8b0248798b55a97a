/*
 * Declares static entry points into the native Busy library, which the static block loads when the
 * class is first initialized.
 */
package com.belletor.pttlib.jni;

public class Busy {

    public native static int Writebusy(int votage);
    public native static int Setdelay(int index, int val);
    public native static int Openbusy();
    public native static int Closebusy();
    public native static int Ath(byte[] address);

    // Loads the 'Busy' native library.
    static {
        System.loadLibrary("Busy");
    }
}
