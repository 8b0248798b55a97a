/*
 * Wraps android.bluetooth so that the rest of the library names devices by address string. Each
 * open BluetoothGatt stays in mBluetoothGatts from connect until the device reports a failure or a
 * disconnect. The request* methods only enqueue a BleRequest. When that request comes up, the
 * service calls connect, characteristicNotification, readCharacteristic or writeCharacteristic to
 * start it. The GATT callbacks then report the outcome through the service's ble* methods or
 * requestProcessed(..., false). characteristicNotification and onDescriptorWrite read the
 * service's current request to know what they are doing, so they rely on that request still being
 * current.
 */
package com.belletor.pttlib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.belletor.pttlib.service.InterpttService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The BLE layer on the platform's android.bluetooth API. Results go to the service's ble*
 * callbacks; a connected device gets its services discovered at once.
 */
public class AndroidBle implements IBle, IBleRequestHandler {

    private final InterpttService mService;
    private final BluetoothAdapter mBtAdapter;
    /**
     * A concurrent map, because connect() fills it on the caller's thread while
     * onConnectionStateChange empties it on the platform's callback thread.
     */
    private final Map<String, BluetoothGatt> mBluetoothGatts = new ConcurrentHashMap<String, BluetoothGatt>();

    /**
     * One instance serves both start and stop, because stopLeScan only stops the scan that was
     * started with the same callback object.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Every advertisement is forwarded as it arrives, so one device can be reported many
            // times per scan, each time with a fresh rssi.
            mService.bleDeviceFound(device, rssi, scanRecord, InterpttService.DEVICE_SOURCE_SCAN);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            // Only a successful change to CONNECTED counts as a connection. Discovery is queued
            // rather than started here, so it waits behind any request already running.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mService.bleGattConnected(gatt.getDevice());
                mService.addBleRequest(new BleRequest(BleRequest.RequestType.DISCOVER_SERVICE, address));
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                mBluetoothGatts.remove(address);
                gatt.close();
                mService.bleGattDisConnected(address);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mService.bleServiceDiscovered(address);
            } else {
                mService.requestProcessed(address, BleRequest.RequestType.DISCOVER_SERVICE, false);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mService.bleCharacteristicRead(address, characteristic.getUuid().toString(), status,
                        characteristic.getValue());
            } else {
                mService.requestProcessed(address, BleRequest.RequestType.READ_CHARACTERISTIC, false);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mService.bleCharacteristicWrite(gatt.getDevice().getAddress(), characteristic.getUuid().toString(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mService.bleCharacteristicChanged(gatt.getDevice().getAddress(), characteristic.getUuid().toString(),
                    characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleRequest request = mService.getCurrentRequest();
            if (request == null) {
                return;
            }
            String address = gatt.getDevice().getAddress();
            String uuid = descriptor.getCharacteristic().getUuid().toString();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mService.requestProcessed(address, request.type, false);
            } else if (request.type == BleRequest.RequestType.CHARACTERISTIC_NOTIFICATION) {
                mService.bleCharacteristicNotification(address, uuid, true, status);
            } else if (request.type == BleRequest.RequestType.CHARACTERISTIC_INDICATION) {
                mService.bleCharacteristicIndication(address, uuid, status);
            } else if (request.type == BleRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION) {
                mService.bleCharacteristicNotification(address, uuid, false, status);
            }
        }
    };

    /**
     * If the BluetoothManager or its adapter is missing, the service is told once and mBtAdapter
     * stays null.
     */
    public AndroidBle(InterpttService service) {
        mService = service;
        BluetoothManager manager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = manager == null ? null : manager.getAdapter();
        if (mBtAdapter == null) {
            mService.bleNoBtAdapter();
        }
    }

    @Override
    public void startScan() {
        mBtAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    public void stopScan() {
        mBtAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    public void requestConnect(String address) {
        // The device is not contacted here. The service calls connect(address) when this request
        // reaches the front of its queue.
        mService.addBleRequest(new BleRequest(BleRequest.RequestType.CONNECT_GATT, address));
    }

    /**
     * The connection is closed when the device reports it disconnected, which also reaches
     * bleGattDisConnected.
     */
    @Override
    public void disconnect(String address) {
        // An address with no open gatt is ignored.
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    @Override
    public boolean discoverServices(String address) {
        // Returns false when no gatt is open for the address or the platform refuses to start
        // discovery. Otherwise the outcome arrives later in onServicesDiscovered.
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        return gatt != null && gatt.discoverServices();
    }

    @Override
    public List<BleGattService> getServices(String address) {
        // Builds new wrappers on every call. The list is empty when no gatt is open for the
        // address.
        List<BleGattService> list = new ArrayList<BleGattService>();
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        if (gatt != null) {
            for (BluetoothGattService s : gatt.getServices()) {
                list.add(new BleGattService(s));
            }
        }
        return list;
    }

    @Override
    public void requestCharacteristicNotification(String address, BleGattCharacteristic characteristic) {
        mService.addBleRequest(new BleRequest(BleRequest.RequestType.CHARACTERISTIC_NOTIFICATION, address,
                characteristic));
    }

    @Override
    public void requestReadCharacteristic(String address, BleGattCharacteristic characteristic) {
        mService.addBleRequest(new BleRequest(BleRequest.RequestType.READ_CHARACTERISTIC, address, characteristic));
    }

    @Override
    public void requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark) {
        // The request carries only the characteristic object, so the value to send must already be
        // set on it with setValue.
        mService.addBleRequest(new BleRequest(BleRequest.RequestType.WRITE_CHARACTERISTIC, address, characteristic));
    }

    @Override
    public boolean connect(String address) {
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        // autoConnect false makes one direct attempt instead of waiting in the background.
        // TRANSPORT_LE forces LE on dual-mode devices. The result arrives later in
        // onConnectionStateChange.
        BluetoothGatt gatt = device.connectGatt(mService, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            return false;
        }
        mBluetoothGatts.put(address, gatt);
        return true;
    }

    /**
     * Turns notification on or off as the current request asks (indication for
     * CHARACTERISTIC_INDICATION), locally and in the device's client configuration descriptor.
     */
    @Override
    public boolean characteristicNotification(String address, BleGattCharacteristic characteristic) {
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        if (gatt == null || characteristic == null) {
            return false;
        }
        // The mode comes from the current request, not from a parameter.
        // CHARACTERISTIC_STOP_NOTIFICATION disables; every other type enables.
        BleRequest.RequestType type = mService.getCurrentRequest().type;
        boolean enable = type != BleRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION;
        BluetoothGattCharacteristic c = characteristic.getGattCharacteristic();
        if (!gatt.setCharacteristicNotification(c, enable)) {
            return false;
        }
        // The local setting alone does not make the device send anything. The client configuration
        // descriptor write tells the device, and its result comes back in onDescriptorWrite. If
        // the descriptor is missing, false is returned after the local setting has already been
        // applied.
        BluetoothGattDescriptor descriptor = c.getDescriptor(InterpttService.DESC_CCC);
        if (descriptor == null) {
            return false;
        }
        if (type == BleRequest.RequestType.CHARACTERISTIC_NOTIFICATION) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else if (type == BleRequest.RequestType.CHARACTERISTIC_INDICATION) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return gatt.writeDescriptor(descriptor);
    }

    @Override
    public boolean readCharacteristic(String address, BleGattCharacteristic characteristic) {
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        // Only starts the read; the value arrives in onCharacteristicRead.
        return gatt != null && characteristic != null && gatt.readCharacteristic(characteristic.getGattCharacteristic());
    }

    @Override
    public boolean writeCharacteristic(String address, BleGattCharacteristic characteristic) {
        BluetoothGatt gatt = mBluetoothGatts.get(address);
        // Sends whatever value was last set on the wrapped characteristic. The outcome arrives in
        // onCharacteristicWrite.
        return gatt != null && characteristic != null && gatt.writeCharacteristic(characteristic.getGattCharacteristic());
    }
}
