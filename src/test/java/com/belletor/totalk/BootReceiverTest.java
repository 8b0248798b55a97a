/*
 * Checks that a boot broadcast starts the service only when the auto-launch setting is on, and
 * that the started service then logs in with the account stored on it. boot() sends
 * ACTION_BOOT_COMPLETED, runs the main looper so the receiver handles it, and returns the next
 * service start, or null when none was made. The test hands that start and the alarm's intent to
 * onStartCommand itself, then waits for the connected state with the stored user id as current
 * user.
 */
package com.belletor.totalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.belletor.pttlib.service.InterpttService.ConnState;
import com.belletor.totalk.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest extends AppTestBase {

	private Intent boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered on the main looper, so it must be idled before the started
		// service is read, or the receiver would not have run yet.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void startAtBootLogsInWithTheStoredAccount() throws Exception {
		final int id = server.addAccount("13800000000", "secret1", "Ann");
		service.setUserid(String.valueOf(id));
		service.setPassword("secret1");
		assertNull(boot()); // the setting is off

		AppSettings.getInstance(app).setAutoLaunch(true);
		Intent started = boot();
		assertEquals("com.belletor.pttlib.auto_launch", started.getAction());
		// Android's part: the start reaches the service, and its repeating task's alarm fires
		service.onStartCommand(started, 0, 1);
		// The intent is taken out of the PendingIntent of the alarm the service scheduled, and is
		// passed as start id 2 after the boot start's id 1.
		service.onStartCommand(shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent(), 0, 2);
		// Login completes asynchronously, so the test waits until the state is connected and the
		// current user's iId equals the stored account id.
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED
						&& service.getCurrentUser() != null && service.getCurrentUser().iId == id;
			}
		}, 10000));
	}
}
