/*
 * Exercises LoginActivity against saved settings and the test server. Each test first stores an
 * account with saveAccount and then builds the login screen. One test checks that the saved fields
 * are restored and that the button follows their validity. The others check a refusal on a
 * mismatched device, a successful auto login that reaches the channel screen, and a wrong saved
 * password that is reported by a toast.
 */
package com.belletor.totalk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import com.belletor.totalk.AppTestBase;
import com.belletor.totalk.R;
import com.belletor.totalk.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

	/**
	 * Remember-password is always on, so the login screen has both fields to restore; only the
	 * auto-login flag varies.
	 */
	private void saveAccount(String user, String password, boolean autoLogin) {
		AppSettings settings = AppSettings.getInstance(app);
		settings.setUsername(user);
		settings.setPassword(password);
		settings.setRememberPassword(true);
		settings.setAutoLogin(autoLogin);
	}

	/**
	 * showedToast searches every toast shown so far, not just the latest, so an earlier toast
	 * still counts.
	 */
	private Callable<Boolean> toastShown(final int resId) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.showedToast(app.getString(resId));
			}
		};
	}

	@Test
	public void savedAccountIsRestoredAndTheButtonFollowsTheFields() {
		saveAccount("1001001", "secret1", false);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText user = (EditText) login.findViewById(R.id.et_serverUsername);
		EditText password = (EditText) login.findViewById(R.id.et_serverPassword);
		Button button = (Button) login.findViewById(R.id.btn_login);
		assertEquals("1001001", user.getText().toString());
		assertEquals("secret1", password.getText().toString());
		assertTrue(button.isEnabled());

		// A user field that is not a plain number, like the one set below, also turns the button
		// off.
		password.setText("12345"); // too short
		assertFalse(button.isEnabled());
		password.setText("secret2");
		assertTrue(button.isEnabled());
		user.setText("no user");
		assertFalse(button.isEnabled());

		login.findViewById(R.id.iv_show_pwd_login).performClick();
		// Only the class bits are compared, because the variation bits differ between hidden and
		// shown text.
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);
	}

	@Test
	public void aClickOnLoginIsRefusedOnAnotherDevice() {
		saveAccount("1001001", "secret1", false);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(app.getString(R.string.hardware_mismatch), ShadowToast.getTextOfLatestToast());
		// The refused login never starts the service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void autoLoginOpensTheChannelScreen() throws Exception {
		int id = server.addAccount("13800000000", "secret1", "Ann");
		// The server's numeric id, as text, is what the user logs in with.
		saveAccount(String.valueOf(id), "secret1", true);
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertNotNull(waitForStart(ChannelActivity.class, 10000));
	}

	@Test
	public void aWrongSavedPasswordIsShown() throws Exception {
		int id = server.addAccount("13800000000", "secret1", "Ann");
		saveAccount(String.valueOf(id), "secret2", true);
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertTrue(waitFor(toastShown(R.string.user_or_password_wrong), 10000));
	}
}
