/*
 * Plays a hand microphone on Robolectric's Bluetooth shadows against a real InterpttService.
 * enableBle, micFound and answer must run in that order around the service's own calls. BLE has to
 * be enabled before the service is created, the scan must be running when a device is reported,
 * and connectDevice must have opened a GATT before answer uses it. change then pushes single-byte
 * notifications through the captured GATT callback. The test checks the failed challenge, the
 * model read, and which characteristic counts as the PTT key.
 */
package com.belletor.pttlib.ble;

import static com.belletor.pttlib.service.ServerRig.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.belletor.pttlib.R;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HandmicTest {
	private static UUID uuid(String id) {
		// Builds each test UUID by placing four hex characters into one fixed template.
		return UUID.fromString("6ed4" + id + "-1616-2801-6ed4-6ed4aacd01ef");
	}

	/** A characteristic of the stand-in hand microphone; props: notify, read and write. */
	private static BluetoothGattCharacteristic add(BluetoothGattService s, String id, String value) {
		// The 0 permissions argument gives the characteristic no permission flags.
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), 0x1a, 0);
		c.setValue(value);
		s.addCharacteristic(c);
		return c;
	}

	/** Turns on Robolectric's BLE feature (before the service is created) and the adapter. */
	public static BluetoothAdapter enableBle(Application app) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/** The stand-in mic answers the running LE scan; returns it. */
	public static BluetoothDevice micFound(BluetoothAdapter adapter) {
		// The same address always gives the same device object, which the test later looks up in
		// the observer list.
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		// Requires exactly one LE scan to be running, so scanLeDevice(true) must have been called
		// first.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
		return device;
	}

	/**
	 * The stand-in mic accepts the connection that connectDevice opened: a PTT service with the
	 * key (6ed6) and the challenge (6ed1), and model "TL"; returns the PTT service.
	 */
	public static BluetoothGattService answer(BluetoothDevice device) {
		BluetoothGattService ptt = new BluetoothGattService(uuid("6ed0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic key = add(ptt, "6ed6", "");
		// This descriptor on the key characteristic gives the service a CCC descriptor it can
		// write to turn on notifications.
		key.addDescriptor(new BluetoothGattDescriptor(InterpttService.DESC_CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		add(ptt, "6ed1", "");
		BluetoothGattService info = new BluetoothGattService(uuid("180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		add(info, "2a24", "TL");
		// Takes the first GATT opened for the device, which exists only after connectDevice has
		// called into the shadow.
		ShadowBluetoothGatt mic = shadowOf(shadowOf(device).getBluetoothGatts().get(0));
		mic.addDiscoverableService(ptt);
		mic.addDiscoverableService(info);
		// Lets the service's request to enable notifications on the key characteristic succeed.
		mic.allowCharacteristicNotification(key);
		// Reports the connection to the service's GATT callback; the two services above are then
		// found on discovery.
		mic.notifyConnection(device.getAddress());
		return ptt;
	}

	private static void change(BluetoothGatt gatt, BluetoothGattCharacteristic c, int value) {
		c.setValue(new byte[] {(byte) value});
		// Calls the service's callback directly, as the stack would for an incoming notification.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, c.getValue());
		// Runs work the callback posted to the main looper, so the checks that follow see its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void foundMicConnectsFailsTheChallengeAndItsKeyStillPresses() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = enableBle(app);
		ServiceController<InterpttService> controller = Robolectric.buildService(InterpttService.class).create();
		InterpttService service = controller.get();
		// Holds both toast texts and found devices, so toasts and device events can be checked in
		// one list.
		List<Object> seen = new ArrayList<Object>();
		service.registerObserver(new BaseServiceObserver() {
			@Override
			public void onShowToast(String text) {
				seen.add(text);
			}

			@Override
			public void onLeDeviceFound(BluetoothDevice device) {
				seen.add(device);
			}
		});

		// The scan has to be running before micFound, which hands the device to the scan callback.
		service.scanLeDevice(true);
		BluetoothDevice device = micFound(adapter);
		// Waits until the device has reached the observer and the service still reports its scan
		// as running.
		waitUntil(() -> seen.contains(device) && service.getIsBleScanning());

		service.connectDevice(device);
		BluetoothGattService ptt = answer(device);
		BluetoothGattCharacteristic key = ptt.getCharacteristic(uuid("6ed6"));
		BluetoothGattCharacteristic auth = ptt.getCharacteristic(uuid("6ed1"));
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		ShadowBluetoothGatt mic = shadowOf(gatt);

		// The stand-in mic echoes the challenge instead of answering it, and gets no LED command.
		waitUntil(() -> seen.contains(app.getString(R.string.handmic_auth_fail)));
		assertEquals(InterpttService.HandmicState.HANDMIC_CONNECTING, service.getTargetHandmicState());
		// The service's latest GATT write carried the same bytes that the challenge characteristic
		// now holds.
		assertArrayEquals(auth.getValue(), mic.getLatestWrittenBytes());
		// The model comes from the "2a24" characteristic of the second service, whose value was
		// set to "TL".
		assertEquals("TL", service.getHandmicInfo().model);

		// "ab" on another characteristic is no key press; on the PTT key it presses (unconnected here).
		String connectFirst = app.getString(R.string.please_connect_server);
		// The same byte on the challenge characteristic must not produce the please-connect toast,
		// so this checks the no-toast case.
		change(gatt, auth, 0xab);
		assertFalse(seen.contains(connectFirst));
		change(gatt, key, 0xab);
		waitUntil(() -> seen.contains(connectFirst));
		// A second value on the key leaves the service's mic state at MIC_NOREADY.
		change(gatt, key, 0xcd);
		assertEquals(InterpttService.MicState.MIC_NOREADY, service.getMicState());
		// Destroys the service the controller created, ending its lifecycle before the test
		// returns.
		controller.destroy();
	}
}
