/*
 * Checks that volume data given to the service's audio host reaches a registered observer only
 * once the main looper runs. It also checks that disabling the host drops both a message still
 * queued and any message posted after it.
 */
package com.belletor.pttlib.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbstractHostTest {

	@Test
	public void postedMessagesReachObserversUntilTheHostIsDisabled() {
		InterpttService service = Robolectric.buildService(InterpttService.class).create().get();
		final List<Short> volumes = new ArrayList<Short>();
		service.registerObserver(new BaseServiceObserver() {
			@Override
			public void onNewVolumeData(short vol) {
				volumes.add(vol);
			}
		});
		InterpttService.ServiceAudioOutputHost host = service.getmAudioHost();

		host.newVolumeData((short) 7);
		shadowOf(Looper.getMainLooper()).idle();
		host.newVolumeData((short) 8);
		// 8 was posted but the looper has not run since, so disabling now must keep it from being
		// delivered.
		host.disable(); // 8 is still queued
		host.newVolumeData((short) 9);
		shadowOf(Looper.getMainLooper()).idle();

		// Only the value delivered by the first idle, before disable, reached the observer.
		assertEquals(Arrays.asList((short) 7), volumes);
	}
}
