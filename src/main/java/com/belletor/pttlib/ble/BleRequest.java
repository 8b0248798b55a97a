/*
 * A plain mutable record of one queued BLE operation: its kind, the target device address and, for
 * characteristic operations, the characteristic.
 */
package com.belletor.pttlib.ble;

/**
 * One BLE operation waiting in the service's queue; the service runs them one at a time.
 */
public class BleRequest {

    public enum RequestType {
        CONNECT_GATT, DISCOVER_SERVICE, CHARACTERISTIC_NOTIFICATION, CHARACTERISTIC_INDICATION,
        CHARACTERISTIC_STOP_NOTIFICATION, READ_CHARACTERISTIC, WRITE_CHARACTERISTIC
    }

    public enum FailReason {
        TIMEOUT, START_FAILED, RESULT_FAILED
    }

    public RequestType type;
    public String address;
    /**
     * This is null for CONNECT_GATT and DISCOVER_SERVICE, which AndroidBle builds with the
     * two-argument constructor.
     */
    public BleGattCharacteristic characteristic;

    public BleRequest(RequestType type, String address) {
        this(type, address, null);
    }

    public BleRequest(RequestType type, String address, BleGattCharacteristic characteristic) {
        this.type = type;
        this.address = address;
        this.characteristic = characteristic;
    }
}
