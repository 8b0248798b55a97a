/*
 * Binds to an InterpttService that is already running, without creating it. Once connected, it
 * registers an observer and starts a BLE scan, asking for coarse location first on API 23 and
 * later. Devices the observer reports fill DeviceAdapter without duplicates, and the scan button
 * follows the scan state through the observer. Tapping a device stops any scan, asks the service
 * to connect that device and closes the screen. onDestroy removes the observer and unbinds.
 */
package com.belletor.totalk.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.totalk.R;

import java.util.ArrayList;

/**
 * Lists the BLE hand microphones the service finds and connects the one the user taps.
 */
public class DeviceScanActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Any value the activity chooses; onRequestPermissionsResult matches on it to know the answer
     * belongs to the location request.
     */
    private static final int REQUEST_CODE_LOCATION = 127;

    private Intent serviceIntent = null;
    private InterpttService interpttService;
    private ServiceConnection serviceConnection;
    /**
     * Holds what bindService returned; unbindService is called only when this is true.
     */
    private boolean bound = false;

    private Button scanButton;
    private DeviceAdapter adapter;

    static class ViewHolder {
        TextView nameView;
        TextView addressView;
    }

    /**
     * The service calls back into these methods once the observer is registered in
     * onServiceConnected.
     */
    private BaseServiceObserver serviceObserver = new BaseServiceObserver() {
        @Override
        public void onLeDeviceFound(BluetoothDevice device) {
            // The same device is reported many times during a scan.
            adapter.add(device);
        }

        @Override
        public void onLeDeviceScanStarted(boolean start) {
            // The start flag is ignored; updateScanButton asks the service for the scanning state
            // itself.
            updateScanButton();
        }
    };

    private void createServiceConnection() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                InterpttService.LocalBinder localBinder = (InterpttService.LocalBinder) service;
                interpttService = localBinder.getService();
                // The observer is registered before startScan, so no device found by the new scan
                // is missed.
                interpttService.registerObserver(serviceObserver);
                startScan();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing serviceConnection here makes onDestroy skip unbindService for a
                // connection that has already gone.
                interpttService = null;
                serviceConnection = null;
            }
        };
    }

    /**
     * From API 23 a BLE scan finds nothing without the location permission, so that is asked
     * for first and the scan starts once it is granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void startScan() {
        if (interpttService == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
            return;
        }
        // Earlier results are cleared, so the list shows only devices from this scan.
        adapter.clear();
        interpttService.scanLeDevice(true);
        // The button is updated right away instead of waiting for the observer's callback.
        updateScanButton();
    }

    private void updateScanButton() {
        boolean scanning = interpttService != null && interpttService.getIsBleScanning();
        scanButton.setText(scanning ? R.string.stop_scan : R.string.scan);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied permission starts no scan; pressing the scan button asks for it again.
        if (requestCode == REQUEST_CODE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_device_scan_leave:
                finish();
                break;
            case R.id.btn_device_scan:
                // The one button toggles: it stops a running scan and otherwise starts one through
                // the permission check.
                if (interpttService != null && interpttService.getIsBleScanning()) {
                    interpttService.scanLeDevice(false);
                    updateScanButton();
                } else {
                    startScan();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The channel screen's hand microphone icon shows the connection as it goes on.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (interpttService == null) {
            return;
        }
        // The position indexes the adapter's list, in the order the devices were found.
        BluetoothDevice device = adapter.getItemAt(position);
        // Any scan is stopped before the connect request, and the screen closes at once without
        // waiting for the result.
        if (interpttService.getIsBleScanning()) {
            interpttService.scanLeDevice(false);
        }
        interpttService.connectDevice(device);
        finish();
    }

    class DeviceAdapter extends BaseAdapter {
        /**
         * contains relies on BluetoothDevice.equals, which compares hardware addresses, so
         * repeated reports of one device add a single row.
         */
        private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        private final LayoutInflater inflater = getLayoutInflater();

        BluetoothDevice getItemAt(int position) {
            return devices.get(position);
        }

        void add(BluetoothDevice device) {
            if (!devices.contains(device)) {
                devices.add(device);
                notifyDataSetChanged();
            }
        }

        void clear() {
            devices.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_device, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.addressView = (TextView) convertView.findViewById(R.id.tv_device_address);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BluetoothDevice device = devices.get(position);
            String name = device.getName();
            // A device that reports no name, or an empty one, is shown under a placeholder label.
            if (name == null || name.length() == 0) {
                holder.nameView.setText(R.string.unknown_device);
            } else {
                holder.nameView.setText(name);
            }
            holder.addressView.setText(device.getAddress());
            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);

        ImageView leaveButton = (ImageView) findViewById(R.id.iv_device_scan_leave);
        leaveButton.setOnClickListener(this);
        scanButton = (Button) findViewById(R.id.btn_device_scan);
        scanButton.setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.lv_devices);
        listView.setOnItemClickListener(this);
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);

        serviceIntent = new Intent(this, InterpttService.class);
        createServiceConnection();
        // Flags 0: the channel screen has already started the service.
        bound = bindService(serviceIntent, serviceConnection, 0);
    }

    @Override
    protected void onDestroy() {
        // All cleanup depends on interpttService being set; the observer is removed before the
        // unbind.
        if (interpttService != null) {
            interpttService.unregisterObserver(serviceObserver);
            if (serviceConnection != null) {
                if (bound) {
                    unbindService(serviceConnection);
                }
                serviceConnection = null;
            }
            interpttService = null;
        }

        super.onDestroy();
    }
}
