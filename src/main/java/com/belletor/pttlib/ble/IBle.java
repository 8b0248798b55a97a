/*
 * The contract between the service and a BLE backend. Scanning, disconnect and service lookup act
 * at once; connects, notifications, reads and writes go through the queue.
 */
package com.belletor.pttlib.ble;

import java.util.List;

/**
 * What the service asks of the BLE layer. The request* methods only queue a request with the
 * service (addBleRequest); the service later runs it through {@link IBleRequestHandler}.
 */
public interface IBle {

    void startScan();

    void stopScan();

    void requestConnect(String address);

    void disconnect(String address);

    /**
     * Returns whether discovery could start. Its result arrives later through the service.
     */
    boolean discoverServices(String address);

    List<BleGattService> getServices(String address);

    void requestCharacteristicNotification(String address, BleGattCharacteristic characteristic);

    void requestReadCharacteristic(String address, BleGattCharacteristic characteristic);

    void requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark);
}
