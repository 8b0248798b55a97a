/*
 * Checks the account typed on the verify screen and passes it to RegisterActivity, together with
 * the mode this screen was started in. onCreate is final and calls setupInput, and onClick calls
 * isValidAccount, badFormatText and accountExtra. A subclass can therefore change the kind of
 * account only through these four hooks.
 */
package com.belletor.totalk.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.totalk.R;
import com.belletor.totalk.utils.AppUtils;

/**
 * Takes the phone number to register with (mode 0) or whose password is reset (mode 1), then hands
 * over to RegisterActivity, whose result goes straight back to LoginActivity.
 */
public class VerifyPhoneActivity extends Activity implements View.OnClickListener {

	private EditText accountInput;
	/**
	 * Defaults to 0 (register) when the starting intent carries no mode; set in onCreate before
	 * any click.
	 */
	private int startMode = 0;

	/** The account kind this screen takes; VerifyEmailActivity takes an email instead. */
	protected boolean isValidAccount(String account) {
		return AppUtils.isValidPhoneNumber(account);
	}

	protected int badFormatText() {
		return R.string.phone_bad_format;
	}

	protected String accountExtra() {
		return "phone";
	}

	protected void setupInput(EditText input) {
		input.setHint(R.string.phone_number);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_verify_back:
			finish();
			break;
		case R.id.btn_verify_next:
			// Trimmed before the check, so surrounding spaces neither fail the format check nor
			// get sent on.
			String account = accountInput.getText().toString().trim();
			if (!isValidAccount(account)) {
				AppUtils.showToast(this, badFormatText());
				return;
			}
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.putExtra(accountExtra(), account);
			// The mode goes on under the same key this screen read it from.
			intent.putExtra("extra_start_verifyphone_for", startMode);
			// RegisterActivity's setResult reaches the activity that started this one.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so the forwarded result skips it.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_verify);
		// 0 registers, 1 resets the password.
		startMode = getIntent().getIntExtra("extra_start_verifyphone_for", 0);
		TextView title = (TextView) findViewById(R.id.tv_verify_title);
		title.setText(startMode == 1 ? R.string.reset_pwd : R.string.register);
		accountInput = (EditText) findViewById(R.id.et_verify_account);
		setupInput(accountInput);
		ImageView backButton = (ImageView) findViewById(R.id.iv_verify_back);
		backButton.setOnClickListener(this);
		Button nextButton = (Button) findViewById(R.id.btn_verify_next);
		nextButton.setOnClickListener(this);
	}
}
