/*
 * A plain holder that the hand microphone code fills; @Keep stops shrinking from removing or
 * renaming its public fields.
 */
package com.belletor.pttlib.service.model;

import android.support.annotation.Keep;

/**
 * What the hand microphone's device-information service reports; each field stays null until its
 * characteristic has been read.
 */
@Keep
public class HandmicInfo {
    public String model;
    public String serial;
    public String firmware;
    public String hardware;
    public String software;
    public String manufacturer;
}
