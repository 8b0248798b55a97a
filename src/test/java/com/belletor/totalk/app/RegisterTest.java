/*
 * Covers account registration and password reset through VerifyPhoneActivity and RegisterActivity
 * against the test server. A phone number entered on the verify screen is passed on to the
 * register screen, whose result carries the new credentials back. Other tests check that the
 * button stays off for an invalid account, that leaving early unbinds every bound service
 * connection, and that a reset password is accepted by a later login. After success no
 * connect-failure toast may follow.
 */
package com.belletor.totalk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.text.InputType;
import android.widget.EditText;

import com.belletor.pttlib.service.InterpttService;
import com.belletor.totalk.AppTestBase;
import com.belletor.totalk.R;
import com.belletor.totalk.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTestBase {

	/**
	 * Polled by waitFor until the screen has called setResult with RESULT_OK.
	 */
	private Callable<Boolean> resultOk(final Activity activity) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(activity).getResultCode() == Activity.RESULT_OK;
			}
		};
	}

	/** The server leaves the connection to the client, so no "could not connect" follows a success. */
	private void assertNoConnectFailToast() throws Exception {
		final String text = app.getString(R.string.connect_fail_please_retry);
		// Here waitFor returning false is the pass: the toast must not appear within the whole
		// second.
		assertFalse(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		}, 1000));
	}

	@Test
	public void registeringAPhoneNumberGetsAUserId() throws Exception {
		// Mode 0 starts verification for a new registration.
		Intent verify = new Intent(app, VerifyPhoneActivity.class).putExtra("extra_start_verifyphone_for", 0);
		VerifyPhoneActivity phone = Robolectric.buildActivity(VerifyPhoneActivity.class, verify).setup().get();
		((EditText) phone.findViewById(R.id.et_verify_account)).setText("13800000000");
		phone.findViewById(R.id.btn_verify_next).performClick();
		// The next-button click only starts the intent, which then builds the register screen.
		Intent next = shadowOf(app).getNextStartedActivity();

		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
		((EditText) register.findViewById(R.id.et_register_nickname)).setText("Ann");
		((EditText) register.findViewById(R.id.et_register_password1)).setText("secret1");
		register.findViewById(R.id.btn_register).performClick();

		assertTrue(waitFor(resultOk(register), 10000));
		Intent result = shadowOf(register).getResultIntent();
		assertEquals("13800000000", result.getStringExtra("extra_reg_user"));
		assertEquals("secret1", result.getStringExtra("extra_reg_pwd"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message ends with the reg_ok text followed directly by the id the server assigned,
		// 1001001.
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith(app.getString(R.string.reg_ok) + 1001001));
		assertNoConnectFailToast();
	}

	@Test
	public void withoutAValidAccountTheButtonStaysOffAndAShownPasswordIsText() {
		// A phone of only three digits is not a valid account, so the button stays off even though
		// nickname and password are filled.
		Intent intent = new Intent(app, RegisterActivity.class).putExtra("phone", "123");
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		EditText password = (EditText) register.findViewById(R.id.et_register_password1);
		((EditText) register.findViewById(R.id.et_register_nickname)).setText("Ann");
		password.setText("secret1");
		assertFalse(register.findViewById(R.id.btn_register).isEnabled());
		register.findViewById(R.id.iv_show_pwd_register).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);
	}

	@Test
	public void leavingBeforeTheServiceConnectsUnbinds() {
		Intent intent = new Intent(app, RegisterActivity.class).putExtra("phone", "13800000000");
		ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class, intent).setup();
		((EditText) screen.get().findViewById(R.id.et_register_nickname)).setText("Ann");
		((EditText) screen.get().findViewById(R.id.et_register_password1)).setText("secret1");
		screen.get().findViewById(R.id.btn_register).performClick();
		// A copy is taken because the shadow's list is read again after destroy and must be
		// compared with the state at click time.
		List<ServiceConnection> bound = new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
		screen.destroy();
		// Every connection bound since the click must be unbound, in the same order.
		assertEquals(bound, shadowOf(app).getUnboundServiceConnections());
	}

	@Test
	public void aResetPasswordLogsInNextTime() throws Exception {
		int id = server.addAccount("ann@example.com", "secret1", "Ann");
		// Mode 1 with an email extra makes the same screen a reset, so only the password field is
		// filled.
		Intent intent = new Intent(app, RegisterActivity.class).putExtra("email", "ann@example.com")
				.putExtra("extra_start_verifyphone_for", 1);
		ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class, intent).setup();
		RegisterActivity reset = screen.get();
		((EditText) reset.findViewById(R.id.et_register_password1)).setText("secret2");
		reset.findViewById(R.id.btn_register).performClick();
		assertTrue(waitFor(resultOk(reset), 10000));
		assertNoConnectFailToast();
		screen.destroy(); // leaving the screen ends the reset connection
		// The login below starts only once the reset connection is fully gone.
		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return service.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED;
			}
		}, 10000));

		// The login uses the server id and the new password; success proves the reset reached the
		// server.
		AppSettings.getInstance(app).setUsername(String.valueOf(id));
		AppSettings.getInstance(app).setPassword("secret2");
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertNotNull(waitForStart(ChannelActivity.class, 10000));
	}
}
