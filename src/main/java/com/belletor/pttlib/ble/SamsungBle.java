/*
 * Adds nothing to AndroidBle. The constructor and every BLE call are inherited unchanged.
 */
package com.belletor.pttlib.ble;

import com.belletor.pttlib.service.InterpttService;

/**
 * Chosen on old devices that carry the Samsung BLE library; that library is not to be had, so this
 * hands on to the platform API as {@link AndroidBle} does.
 */
public class SamsungBle extends AndroidBle {

    public SamsungBle(InterpttService service) {
        super(service);
    }
}
