/*
 * Drives the talk button through media-button broadcasts while a Bluetooth headset is reported
 * connected. A wired key talks only while held down; the headset hook toggles talk and must bring
 * up SCO audio before talking. SCO changes are simulated by broadcasting the AudioManager update
 * intent, and ServerRig provides the logged-in service and the polling waits.
 */
package com.belletor.pttlib.service;

import static com.belletor.pttlib.service.ServerRig.waitFor;
import static com.belletor.pttlib.service.ServerRig.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.belletor.pttlib.service.InterpttService.MicState;
import com.belletor.pttlib.utils.MediaButtonIntentReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeadsetTest {
	@Rule
	public final ServerRig rig = new ServerRig();
	private final Application app = RuntimeEnvironment.getApplication();

	private void key(int keyCode, int action) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
		// Sent as an ordered broadcast, the way media-button intents are delivered.
		app.sendOrderedBroadcast(intent, null);
	}

	private void sco(int state) {
		app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
	}

	@Test
	public void wiredKeyHoldsTalkAndBluetoothHookTogglesTalkOverSco() throws Exception {
		// Reports the headset profile as connected on the adapter, so the hook press below takes
		// the path that waits for SCO.
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
				.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		// Zeroes the receiver's static lastShortPressUpTime, so no press time left over from
		// earlier in the run affects this test's presses.
		ReflectionHelpers.setStaticField(MediaButtonIntentReceiver.class, "lastShortPressUpTime", 0L);
		InterpttService service = rig.login(rig.alice);
		final List<Integer> scoStates = new ArrayList<Integer>();
		service.registerObserver(new BaseServiceObserver() {
			@Override
			public void onScoStateChanged(int state) {
				scoStates.add(state);
			}
		});
		// Starts from a known disconnected SCO state, which becomes the first entry the observer
		// records.
		sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);

		// The media-next key acts as a held talk key: down starts talking and up returns the mic
		// to ready.
		key(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN);
		waitFor(service, MicState.MIC_TALKING);
		key(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP);
		waitFor(service, MicState.MIC_READY);

		// A single hook release starts talk, but the mic waits in MIC_OPENING_SCO until the
		// SCO-connected broadcast arrives.
		key(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_UP);
		waitFor(service, MicState.MIC_OPENING_SCO);
		sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
		waitFor(service, MicState.MIC_TALKING);
		assertEquals(AudioManager.SCO_AUDIO_STATE_CONNECTED, service.getScoState());
		key(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_UP);
		waitFor(service, MicState.MIC_READY);
		sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
		// 0 and 1 are the values of SCO_AUDIO_STATE_DISCONNECTED and SCO_AUDIO_STATE_CONNECTED, so
		// the list is disconnected, connected, disconnected.
		waitUntil(() -> scoStates.equals(Arrays.asList(0, 1, 0)));
	}
}
