/*
 * Collects a nickname and password for a phone or email account passed in the launching intent,
 * then either registers it (start mode 0) or resets its password (start mode 1). On submit it
 * starts InterpttService if it is not running, binds to it, and once connected registers an
 * observer and calls tryConnectServer with the account, password and a mode code. The form stays
 * disabled until a disconnect or a result callback re-enables it and shows a dialog. On success
 * the result is RESULT_OK, with the new account and password added after a registration. onDestroy
 * unregisters, unbinds, disconnects on a background thread and stops the service.
 */
package com.belletor.totalk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.totalk.R;
import com.belletor.totalk.utils.AppUtils;

public class RegisterActivity extends Activity implements View.OnClickListener {

	private TextView phoneTextView;
	private EditText nicknameInput;
	private EditText passwordInput;
	private ImageView backButton;
	private Button registerButton;
	private TextView ruleTv;
	private CheckBox cbAgreeRule;

	private String nickname;
	private String password;
	private String account;
	/**
	 * 0 when the phone extra is valid, 1 when the email extra is valid, otherwise -1, which keeps
	 * the register button disabled.
	 */
	private int accountType = -1;

	private InterpttService service = null;
	/**
	 * Read from the "extra_start_verifyphone_for" extra; getInt gives 0 when that extra is absent,
	 * so registration is the default.
	 */
	private int startMode = 0;
	/**
	 * Holds the return value of bindService, and onDestroy unbinds only when it is true.
	 */
	private boolean isBinded = false;
	/**
	 * Mirrors the agreement checkbox and starts as true; only the registration branch checks it.
	 */
	private boolean agreeRule = true;

	private BaseServiceObserver observer = new BaseServiceObserver() {
		@Override
		public void onConnectionStateChanged(final InterpttService.ConnState state) {
			switch (state) {
			// A disconnect re-enables the form so the user can resubmit; every other state is
			// ignored, because success and failure arrive through the result callbacks.
			case CONNECTION_STATE_DISCONNECTED:
				setFormEnabled(true);
				AppUtils.showToast(RegisterActivity.this, R.string.connect_fail_please_retry);
				break;
			default:
				break;
			}

		};

		@Override
		public void onForgetPasswordResult(final boolean success) {
			setFormEnabled(true);
			AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Only a successful reset closes the activity; on failure the form stays open
					// for another try.
					if (success) {
						finish();
					}
				}
			});
			if (success) {
				builder.setMessage(R.string.reset_pwd_ok);
				// The caller gets RESULT_OK with the launching intent unchanged.
				setResult(RESULT_OK, getIntent());
			} else {
				builder.setMessage(R.string.reset_pwd_fail);
			}
			builder.show();
		};

		@Override
		public void onRegisterResult(final int uid) {
			setFormEnabled(true);
			AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// OK closes the activity whether registration succeeded or failed.
					finish();
				}
			});
			// A positive uid means success and is appended to the message; for example, uid 1024
			// shows the account, a line break, then the reg_ok text followed by 1024.
			if (uid > 0) {
				builder.setMessage(account + " \n" + getString(R.string.reg_ok) + uid);
				Intent intent = getIntent();
				// The account and password go back to the caller through the result intent.
				intent.putExtra("extra_reg_user", String.valueOf(account));
				intent.putExtra("extra_reg_pwd", password);
				setResult(RESULT_OK, intent);
			} else if (uid <= 0) {
				// The failure text depends on accountType: 0 gets the phone message, and any other
				// value gets the mail message.
				if (accountType == 0) {
					builder.setMessage(getString(R.string.reg_fail_phone));
				} else {
					builder.setMessage(getString(R.string.reg_fail_mail));
				}
			}
			builder.show();
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@SuppressWarnings("synthetic-access")
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			InterpttService.LocalBinder binder = (InterpttService.LocalBinder) service;
			RegisterActivity.this.service = binder.getService();
			RegisterActivity.this.service.registerObserver(observer);
			// The form is disabled before the request is sent; the observer callbacks enable it
			// again.
			setFormEnabled(false);
			// Registration sends mode code 0 with the nickname. Reset sends code 2, and the
			// nickname is still null then because only the registration branch assigns it.
			if (RegisterActivity.this.startMode == 0) {
				RegisterActivity.this.service.tryConnectServer(null, -1, RegisterActivity.this.account,
						RegisterActivity.this.password, RegisterActivity.this.nickname,
						0);
			} else if (RegisterActivity.this.startMode == 1) {
				RegisterActivity.this.service.tryConnectServer(null, -1, RegisterActivity.this.account,
						RegisterActivity.this.password, RegisterActivity.this.nickname,
						2);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Toggles the button, its label pair chosen by startMode, and both inputs; the checkbox and
	 * back button are not touched.
	 */
	private void setFormEnabled(final boolean enabled) {
		registerButton.setEnabled(enabled);
		if (startMode == 0) {
			registerButton.setText(enabled ? R.string.register : R.string.registering);
		} else {
			registerButton.setText(enabled ? R.string.submit : R.string.submitting);
		}
		nicknameInput.setEnabled(enabled);
		passwordInput.setEnabled(enabled);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_register_back:
			finish();
			break;

		case R.id.btn_register:
			// Checks run in order: nickname present, nickname format, rule agreement, password
			// format. The first failure shows a toast and returns without contacting the service.
			if (startMode == 0) {
				String nicknameInputString = nicknameInput.getText().toString();
				String passwordInputString = passwordInput.getText().toString();
				if ((null == nicknameInputString) || (nicknameInputString.length() == 0)) {
					AppUtils.showToast(this, R.string.nick_needed);
					return;
				}

				if (!AppUtils.isValidText(nicknameInputString)) {
					AppUtils.showToast(this, R.string.nick_bad_format);
					return;
				}

				if (!agreeRule) {
					AppUtils.showToast(this, R.string.check_rule_first);
					return;
				}

				if (!AppUtils.isValidPassword(passwordInputString)) {
					AppUtils.showToast(this, R.string.password_bad_format);
					return;
				}

				try {
					password = passwordInputString;
				} catch (Exception e) {
					e.printStackTrace();
				}

				nickname = nicknameInputString;

				Intent intent = new Intent(this, InterpttService.class);
				// The service is started explicitly because bindService is called with flags 0,
				// which does not create the service.
				if (!AppUtils.isServiceRunning(this, "com.belletor.pttlib.service.InterpttService")) {
					startService(intent);
				}
				// The first submit binds, and onServiceConnected sends the request; later submits
				// reuse the bound service directly.
				if (this.service == null) {
					isBinded = bindService(intent, serviceConnection, 0);
				} else {
					if (password != null && nickname != null) {
						setFormEnabled(false);
						this.service.tryConnectServer(null, -1, this.account, password, nickname,
								0);
					}
				}
			} else if (startMode == 1) {
				// Reset mode validates only the password, since the nickname field is hidden.
				String passwordInputString = passwordInput.getText().toString();
				if (!AppUtils.isValidPassword(passwordInputString)) {
					AppUtils.showToast(this, R.string.password_bad_format);
					return;
				}

				try {
					password = passwordInputString;
				} catch (Exception e) {
					e.printStackTrace();
				}

				Intent intent = new Intent(this, InterpttService.class);
				if (!AppUtils.isServiceRunning(this, "com.belletor.pttlib.service.InterpttService")) {
					startService(intent);
				}
				if (service == null) {
					isBinded = bindService(intent, serviceConnection, 0);
				} else {
					if (password != null) {
						setFormEnabled(false);
						// Passes a null nickname and mode code 2, the same values as the reset
						// path in onServiceConnected.
						this.service.tryConnectServer(null, -1, this.account, password, null,
								2);
					}
				}
			}
			break;
		case R.id.tv_rule:
			AppUtils.showServiceRule(this);
			break;
			
		default:
			break;
		}


		
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register);
		phoneTextView = (TextView) this.findViewById(R.id.tv_phone);
		backButton = (ImageView) this.findViewById(R.id.iv_register_back);
		backButton.setOnClickListener(this);
		nicknameInput = (EditText) this.findViewById(R.id.et_register_nickname);
		passwordInput = (EditText) this.findViewById(R.id.et_register_password1);
		nicknameInput.addTextChangedListener(new TextWatchListener());
		passwordInput.addTextChangedListener(new TextWatchListener());
		cbAgreeRule = (CheckBox) this.findViewById(R.id.cb_agree_rule);
		cbAgreeRule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				agreeRule = isChecked;
			}
		});
		ruleTv = (TextView) this.findViewById(R.id.tv_rule);
		ruleTv.setOnClickListener(this);
		
		registerButton = (Button) this.findViewById(R.id.btn_register);
		registerButton.setOnClickListener(this);

		Intent intent = getIntent();
		// The phone extra is tried first; the email extra is used only when the phone is missing
		// or fails validation.
		account = intent.getExtras().getString("phone");
		if (account != null && AppUtils.isValidPhoneNumber(account)) {
			accountType = 0;
			phoneTextView.setText(getString(R.string.phone_is, account));
		} else {
			account = intent.getExtras().getString("email");
			if (account != null && AppUtils.isValidEmail(account)) {
				accountType = 1;
				phoneTextView.setText(getString(R.string.email_is, account));
			} else {
				accountType = -1;
				phoneTextView.setText(getString(R.string.invalid_phone_or_email));
				// With no valid account, submission is blocked here and stays blocked, because
				// onTextChanged keeps the button disabled while accountType is -1.
				registerButton.setEnabled(false);
			}
		}
		startMode = getIntent().getExtras().getInt("extra_start_verifyphone_for");
		if (startMode == 1) {
			TextView title = (TextView) this.findViewById(R.id.tv_register_title);
			title.setText(getString(R.string.reset_pwd));
			// INVISIBLE rather than GONE keeps the field's space in the layout.
			nicknameInput.setVisibility(View.INVISIBLE);
			passwordInput.setHint(R.string.set_new_password);
			registerButton.setText(R.string.submit);
		}
		
		final ImageView showPasswordButton = (ImageView) findViewById(R.id.iv_show_pwd_register);
		showPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Compares against the exact combined input type, so any other type falls to the
				// else branch and becomes a hidden password.
				if (passwordInput.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					showPasswordButton.setImageResource(R.drawable.eye_open);
				}
				else {
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					showPasswordButton.setImageResource(R.drawable.eye_close);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// A non-null service means onServiceConnected has run, so the observer is registered and
		// must be removed.
		if (this.service != null) {
			this.service.unregisterObserver(observer);
			if (serviceConnection != null) {
				if (isBinded) {
					unbindService(serviceConnection);
				}
				serviceConnection = null;
			}
			final InterpttService leaving = this.service; // the field is cleared before the thread runs
			new Thread(new Runnable() {

				@SuppressWarnings("synthetic-access")
				@Override
				public void run() {
					leaving.disconnect();
				}
			}).start();
			// stopSelf is called right away and does not wait for the disconnect thread.
			this.service.stopSelf();
			this.service = null;
		} else if (isBinded) {
			unbindService(serviceConnection); // a bind still waiting for its connection
		}
		super.onDestroy();
	}

	/**
	 * Each input gets its own instance, and every change re-evaluates the button from both fields
	 * together.
	 */
	private class TextWatchListener implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// In reset mode the nickname is ignored: a password of "abcdef" (6 characters) enables
			// the button, while "abcde" (5) disables it.
			String nickNameString = nicknameInput.getText().toString();
			String password1String = passwordInput.getText().toString();
			// 账号有效、昵称非空且密码大于5位则允许注册,重置密码不用填写昵称
			if (((nickNameString.length() <= 0) && (startMode != 1))
					|| (password1String.length() <= 5) || (accountType == -1)) {
				registerButton.setEnabled(false);
			} else {
				registerButton.setEnabled(true);
			}
		}
	}

}
