/*
 * Checks the status notification the service keeps up as talking starts and stops: the channel
 * name alone with the connected icon when idle, and the name with the talker's nick and an
 * own-talk or other-talk icon while someone talks. ServerRig supplies the logged-in services, and
 * each expected notification is polled for through waitUntil.
 */
package com.belletor.pttlib.service;

import static com.belletor.pttlib.service.ServerRig.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belletor.pttlib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StatusNotificationTest {

	/**
	 * Builds a condition for waitUntil that reads the current notification posted under id 1033.
	 */
	private static Callable<Boolean> shows(final String text, final int icon) {
		return () -> {
			NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = shadowOf(nm).getNotification(1033);
			// Both the icon and the content text must match. The text is the channel name alone,
			// or the name followed by " | " and the talker's nick.
			return n != null && n.icon == icon && text.equals(String.valueOf(shadowOf(n).getContentText()));
		};
	}

	@Rule
	public final ServerRig rig = new ServerRig();

	@Test
	public void showsConnectedMyTalkAndAnothersTalk() throws Exception {
		InterpttService a = rig.login(rig.alice);
		waitUntil(shows("Ops", R.drawable.ic_notify_connected));

		a.userPressDown(false);
		waitUntil(shows("Ops | Alice", R.drawable.ic_notify_i_talking));
		a.userPressUp();
		waitUntil(shows("Ops", R.drawable.ic_notify_connected));

		// Both services run in the same application and post under the same id. The other-talking
		// icon expected next means the notification being checked is the one Alice's service posts
		// when it hears Bob.
		InterpttService b = rig.login(rig.bob);
		b.userPressDown(false);
		waitUntil(shows("Ops | Bob", R.drawable.ic_notify_other_talking));
		b.userPressUp();
	}
}
