/*
 * Tests AlarmAlert, the screen that starts when a user is invited into a temporary channel.
 * Denying leaves the invitee in his channel, and accepting moves him into the temporary one. Every
 * wake lock the screen takes on resume must be released by the time it is destroyed. Two services
 * logged in through ServerRig play caller and callee, and Bob's binder is handed to bindService so
 * that the alert works with his service.
 */
package com.belletor.pttlib.view;

import static com.belletor.pttlib.service.ServerRig.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.belletor.pttlib.R;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.ServerRig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlarmAlertTest {
	@Rule
	public final ServerRig rig = new ServerRig();
	private final Application app = RuntimeEnvironment.getApplication();

	/** Alice calls Bob into a new temporary channel; the alert it starts, bound to Bob's service. */
	private AlarmAlert invite(InterpttService alice, InterpttService bob) throws Exception {
		// Bob's id is passed as the member list; his service then holds the new channel as pending
		// and starts AlarmAlert.
		alice.createChannel("", "", String.valueOf(rig.bob), false, true);
		waitUntil(() -> bob.getTmpPendingChan() != null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmAlert.class.getName(), started.getComponent().getClassName());
		// Robolectric's bindService has no service of its own, so any bind to InterpttService gets
		// Bob's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InterpttService.class), bob.onBind(null));
		AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class, started).setup().get();
		assertEquals("Alice " + app.getString(R.string.inviting_you),
				((TextView) alert.findViewById(R.id.tv_alert_message)).getText().toString());
		return alert;
	}

	@Test
	public void denyStaysOutAndAcceptEntersTheTemporaryChannel() throws Exception {
		InterpttService alice = rig.login(rig.alice);
		InterpttService bob = rig.login(rig.bob);

		AlarmAlert alert = invite(alice, bob);
		alert.findViewById(R.id.iv_deny_call).performClick();
		assertTrue(alert.isFinishing());
		assertEquals(null, bob.getTmpPendingChan());
		// Denying keeps Bob in the ops channel he logged into.
		assertEquals(rig.ops, bob.getCurrentChannel().id);
		// 20 s of Looper time pass, which is still inside the first invitation's 30 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

		alert = invite(alice, bob);
		// the first invitation's 30 s end here; this one's do not
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		// The pending channel must still exist 15 s into the second invitation, or this line
		// throws.
		int tmp = bob.getTmpPendingChan().id;
		alert.findViewById(R.id.iv_accept_call).performClick();
		assertTrue(alert.isFinishing());
		waitUntil(() -> bob.getCurrentChannel().id == tmp && bob.getCurrentChannel().isTemporary);
	}

	@Test
	public void everyResumeWakeLockIsReleasedAtTheEnd() {
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, InterpttService.class)); // no service runs
		ActivityController<AlarmAlert> alert = Robolectric.buildActivity(AlarmAlert.class).setup();
		// The wake lock taken when the screen first resumed.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		alert.pause().resume(); // the screen turned off and on
		alert.pause().stop().destroy();
		assertFalse(first.isHeld());
		// The latest lock, taken on the second resume, must be released as well.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
