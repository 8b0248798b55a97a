/*
 * Reuses VerifyPhoneActivity's screen, checks and hand-over for an email address by overriding its
 * four hooks.
 */
package com.belletor.totalk.app;

import android.text.InputType;
import android.widget.EditText;

import com.belletor.totalk.R;
import com.belletor.totalk.utils.AppUtils;

/**
 * Takes the email address to register with (mode 0) or whose password is reset (mode 1), then hands
 * over to RegisterActivity, whose result goes straight back to LoginActivity.
 */
public class VerifyEmailActivity extends VerifyPhoneActivity {

	@Override
	protected boolean isValidAccount(String account) {
		return AppUtils.isValidEmail(account);
	}

	@Override
	protected int badFormatText() {
		return R.string.email_bad_format;
	}

	@Override
	protected String accountExtra() {
		// RegisterActivity receives the address under this key instead of "phone".
		return "email";
	}

	@Override
	protected void setupInput(EditText input) {
		input.setHint(R.string.email);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}
}
