/*
 * A thin wrapper that passes a platform characteristic around the library. Every call goes
 * straight to the wrapped object, so a value set through one wrapper is seen by any other wrapper
 * of the same platform object.
 */
package com.belletor.pttlib.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * A characteristic of a connected device. The value set here is the one the next write of this
 * characteristic sends.
 */
public class BleGattCharacteristic {

    private final BluetoothGattCharacteristic mGattCharacteristic;

    public BleGattCharacteristic(BluetoothGattCharacteristic characteristic) {
        mGattCharacteristic = characteristic;
    }

    public BluetoothGattCharacteristic getGattCharacteristic() {
        return mGattCharacteristic;
    }

    public UUID getUuid() {
        return mGattCharacteristic.getUuid();
    }

    public boolean setValue(byte[] value) {
        // Returns the platform's result, which is false when the value could not be stored.
        return mGattCharacteristic.setValue(value);
    }

    public boolean setValue(String value) {
        // The platform turns the string into the bytes it stores.
        return mGattCharacteristic.setValue(value);
    }
}
