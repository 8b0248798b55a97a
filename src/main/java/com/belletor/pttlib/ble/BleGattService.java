/*
 * Wraps a platform GATT service. AndroidBle.getServices builds one of these per discovered service
 * on each call.
 */
package com.belletor.pttlib.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A service found on a connected device.
 */
public class BleGattService {

    private final BluetoothGattService mGattService;

    public BleGattService(BluetoothGattService service) {
        mGattService = service;
    }

    public UUID getUuid() {
        return mGattService.getUuid();
    }

    public List<BleGattCharacteristic> getCharacteristics() {
        // Returns a new list with new wrappers on every call. Two calls therefore give distinct
        // BleGattCharacteristic objects around the same platform characteristics, and changing the
        // list does not change the service.
        List<BleGattCharacteristic> list = new ArrayList<BleGattCharacteristic>();
        for (BluetoothGattCharacteristic c : mGattService.getCharacteristics()) {
            list.add(new BleGattCharacteristic(c));
        }
        return list;
    }
}
