/*
 * The other half of a BLE backend, called by the service when a queued request reaches the front.
 * AndroidBle implements it alongside IBle.
 */
package com.belletor.pttlib.ble;

/**
 * Starts a queued request. Each returns false when the request could not be started; otherwise
 * its result comes back through the service's ble* callbacks.
 */
public interface IBleRequestHandler {

    boolean connect(String address);

    /**
     * In AndroidBle, enable or disable is taken from the current request.
     */
    boolean characteristicNotification(String address, BleGattCharacteristic characteristic);

    boolean readCharacteristic(String address, BleGattCharacteristic characteristic);

    boolean writeCharacteristic(String address, BleGattCharacteristic characteristic);
}
