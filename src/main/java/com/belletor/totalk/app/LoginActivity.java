/*
 * Runs the login screen. It checks the typed username and password, saves them to settings, starts
 * and binds the background service, and asks the service to log in. It opens the channel screen
 * once the server accepts. The service reports back through an observer, which posts codes 0 to 4
 * to a main-looper handler; the handler re-enables the form and shows a toast. Shared fields carry
 * state between these paths: the pending credentials are read when the service connects,
 * notifyOnDisconnect decides whether a disconnect is toasted, and channelOpened decides whether
 * onDestroy tears the service down and exits the process.
 */
package com.belletor.totalk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.ServerProto;
import com.belletor.totalk.R;
import com.belletor.totalk.utils.AppSettings;
import com.belletor.totalk.utils.AppUtils;

// 登录界面activity
public class LoginActivity extends Activity implements View.OnClickListener,
		View.OnLongClickListener {

	/**
	 * These are private final ints set from constants, so they are compile-time constants and can
	 * serve as case labels in the handler's switch, next to the literal codes 2, 3 and 4.
	 */
	private final int wrongCredentialsCode = 0;
	private final int serverFullCode = 1;

	private EditText usernameField;
	private EditText passwordField;
	private TextView registerView;
	private TextView forgetPwdView;
	private TextView versionView;
	private CheckBox rememberCheckBox;
	private Intent serviceIntent = null;
	/**
	 * Set by the login click or by auto-login in onCreate. onServiceConnected sends a login only
	 * when both are non-null, so binding to an already running service with these still null sends
	 * no login.
	 */
	private String username; // 记录登录用信息(用户名)
	private String password; // 记录登录用信息(密码)
	private InterpttService service = null;
	private Button loginButton;
	/**
	 * Set to false when a registration or recovery option is picked, and back to true on each
	 * login click.
	 */
	private boolean notifyOnDisconnect = true; // 断开通知，默认有
	private ServiceConnection serviceConnection = null;
	/**
	 * Holds bindService's return value; onDestroy unbinds only when it is true.
	 */
	private boolean serviceBound = false;

	/**
	 * Set by openChannel just before finish(), so that onDestroy skips stopping the service.
	 */
	private boolean channelOpened = false; // 是否已进入频道界面

	/**
	 * Called from onCreate, and again by the login click when onServiceDisconnected has cleared
	 * the connection.
	 */
	private void initServiceConnection() {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder serviceBinder) {
				InterpttService.LocalBinder binder = (InterpttService.LocalBinder) serviceBinder;
				service = binder.getService();
				service.registerObserver(serviceObserver);
				// A service that has already logged in once skips the form and goes straight to
				// the channel screen. Otherwise any pending credentials are sent, passing 0 as the
				// second argument where the click path passes -1.
				if (service.isLoginOnceOK()) {
					openChannel();
				} else if (username != null && password != null) {
					setFormEnabled(false);
					service.login(null, 0, username, password);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// This is called when the connection with the service has been
				// unexpectedly disconnected.
				serviceConnection = null;
				service = null;
			}
		};
	}

	// 设置界面是否可操作
	private void setFormEnabled(boolean enable) {
		// Called with false before each login request and with true on every handler message and
		// on disconnect. The remember checkbox and the show-password icon are not affected.
		loginButton.setEnabled(enable);
		loginButton.setText(enable ? R.string.login : R.string.logging_in);
		registerView.setEnabled(enable);
		registerView.setClickable(enable);
		forgetPwdView.setEnabled(enable);
		forgetPwdView.setClickable(enable);

		usernameField.setEnabled(enable);
		usernameField.setClickable(enable);
		passwordField.setEnabled(enable);
		passwordField.setClickable(enable);
	}

	// 获取存储在本地的用户名和密码并设置
	private void loadSavedCredentials() {
		// These locals shadow the fields of the same names, so loading saved values never sets up
		// a pending login.
		String username = AppSettings.getInstance(this).getUsername();
		String password = AppSettings.getInstance(this).getPassword();
		if (AppUtils.isValidAccount(username)
				&& AppUtils.isValidPassword(password)) {
			// 名称和密码有效
			usernameField.setText(username);
			boolean isRemember = AppSettings.getInstance(this)
					.isRememberPassword();
			// The username is restored even when remember-password is off; the password is filled
			// in only when it is on.
			passwordField.setText(isRemember ? password : "");

			// 是否启用登录按钮
			loginButton.setEnabled(true);
		} else {
			// 清空并禁用登录按钮
			usernameField.setText("");
			passwordField.setText("");
			loginButton.setEnabled(false);
		}

		usernameField.setHint(R.string.personal_username_hint);
		registerView.setVisibility(View.VISIBLE);
		forgetPwdView.setVisibility(View.VISIBLE);

		// The server-address dialog in onLongClick is reached only through this listener.
		versionView.setOnLongClickListener(this);
	}

	// 进入频道界面
	private void openChannel() {
		// channelOpened must be true before finish() triggers onDestroy, or onDestroy would stop
		// the service and exit the process.
		startActivity(new Intent(this, ChannelActivity.class));
		channelOpened = true;
		finish();
	}

	// 返回值
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 (registration) fills the fields. Results for code 1 (password
		// recovery) are ignored.
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == 0) { // 注册成功
				String user = data.getExtras().getString("extra_reg_user");
				String pwd = data.getExtras().getString("extra_reg_pwd");
				usernameField.setText(user);
				passwordField.setText(pwd);
			}
		}
	}

	// 处理登录、注册、找回密码点击
	@Override
	public void onClick(View v) {
		//如果硬件不匹配，提示用户无法继续操作
		boolean hardwareFitted = false;
		// The model string must match exactly. On any other device, all three clickable views only
		// show a toast and return before the switch.
		if(Build.MODEL != null && Build.MODEL.equals("SMART 4G Adventure"))
		{
			hardwareFitted = true;
		}

		if(!hardwareFitted){
			AppUtils.showToast(this,R.string.hardware_mismatch);
			return;
		}

		// Do some sanity checks.
		switch (v.getId()) {
		case R.id.btn_login:
			notifyOnDisconnect = true;
			// Stored in fields so that onServiceConnected can send the login once a new binding
			// completes.
			username = usernameField.getText().toString();
			password = passwordField.getText().toString();
			if (!AppUtils.isValidAccount(username)) {
				AppUtils.showToast(this, R.string.userid_bad_format); // 用户名格式错误
			} else if (!AppUtils.isValidPassword(password)) {
				AppUtils.showToast(this, R.string.password_bad_format); // 密码格式错误
			} else {
				// 更新设置
				AppSettings.getInstance(this).setUsername(username);
				AppSettings.getInstance(this).setPassword(password);
				if (!AppUtils.isServiceRunning(LoginActivity.this,
						"com.belletor.pttlib.service.InterpttService")) {
					startService(serviceIntent);
				}
				// bindService is called with flags 0, which does not create the service, so it is
				// started above first. With no service yet, the login request is sent later from
				// onServiceConnected.
				if (service == null) {
					if (serviceConnection == null) {
						initServiceConnection();
					}
					serviceBound = bindService(serviceIntent,
							serviceConnection, 0);
				} else {
					// start sent login request
					setFormEnabled(false);
					service.login(null, -1, username, password);// 登录到默认线路
				}
			}
			break;
		case R.id.tv_register:
			// 弹出对话框：是用电话还是用邮箱注册？
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.verify_option); // 选项：是用电话还是用邮箱注册？
			builder.setItems(
					new String[] { getString(R.string.phone_number),
							getString(R.string.email) },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							notifyOnDisconnect = false;
							// The which index follows the item array order: 0 is phone and 1 is
							// email.
							if (which == 0) {
								Intent intent = new Intent(LoginActivity.this,
										VerifyPhoneActivity.class); // 电话注册
								// An extra value of 0 and request code 0 mark registration. The
								// forgot-password branch below uses 1 for both.
								intent.putExtra(
										"extra_start_verifyphone_for",
										0);
								startActivityForResult(intent,
										0);
							} else if (which == 1) {
								Intent intent = new Intent(LoginActivity.this,
										VerifyEmailActivity.class); // 邮箱注册
								intent.putExtra(
										"extra_start_verifyphone_for",
										0);
								startActivityForResult(intent,
										0);
							}
						}
					});
			builder.show();
			break;
		case R.id.tv_forget_pwd:
			// 弹出对话框：是用电话还是用邮箱找回密码？
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(R.string.verify_option); // 选项：是用电话还是用邮箱找回密码？
			builder2.setItems(
					new String[] { getString(R.string.phone_number),
							getString(R.string.email) },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Suppresses the connection-failure toast while the user is on the
							// recovery screens.
							notifyOnDisconnect = false;
							if (which == 0) {
								Intent intent = new Intent(LoginActivity.this,
										VerifyPhoneActivity.class); // 电话找回
								intent.putExtra(
										"extra_start_verifyphone_for",
										1);
								startActivityForResult(intent,
										1);
							} else if (which == 1) {
								Intent intent = new Intent(LoginActivity.this,
										VerifyEmailActivity.class); // 邮箱找回
								intent.putExtra(
										"extra_start_verifyphone_for",
										1);
								startActivityForResult(intent,
										1);
							}
						}
					});
			builder2.show();
			break;
		default:
			break;
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不是任务栈的根时直接结束
		if (!isTaskRoot()) {
			finish();
			return;
		}

		setContentView(R.layout.activity_login);

		// 检查更新
		AppUtils.checkUpdate(false);

		// 初始化界面控件
		loginButton = (Button) findViewById(R.id.btn_login);
		usernameField = (EditText) findViewById(R.id.et_serverUsername);
		passwordField = (EditText) findViewById(R.id.et_serverPassword);
		// 为了判断用户输入，同时更新登录按钮状态
		LoginInputWatcher textWatcher = new LoginInputWatcher();
		// One watcher serves both fields, so the login button is re-checked whenever either field
		// changes.
		usernameField.addTextChangedListener(textWatcher);
		passwordField.addTextChangedListener(textWatcher);
		registerView = (TextView) findViewById(R.id.tv_register);
		forgetPwdView = (TextView) findViewById(R.id.tv_forget_pwd);
		versionView = (TextView) findViewById(R.id.tv_version);
		loginButton.setOnClickListener(this);
		registerView.setOnClickListener(this);
		forgetPwdView.setOnClickListener(this);
		versionView.setText(AppUtils.getAppVersion());
		// 记住密码
		rememberCheckBox = (CheckBox) findViewById(R.id.cb_remember_pwd);
		boolean isRemember = AppSettings.getInstance(LoginActivity.this)
				.isRememberPassword();
		rememberCheckBox.setChecked(isRemember);
		rememberCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						rememberCheckBox.setChecked(isChecked);
						// The preference is written as soon as the box is toggled, independent of
						// any login.
						AppSettings.getInstance(LoginActivity.this)
								.setRememberPassword(isChecked);
					}
				});

		// This runs after the views are found, because it writes to the fields, the login button
		// and the version view.
		loadSavedCredentials();

		serviceIntent = new Intent(this, InterpttService.class);
		// 创建服务连接
		initServiceConnection();
		
		// 处理密码是否显示
		final ImageView showPasswordButton = (ImageView) findViewById(R.id.iv_show_pwd_login);
		showPasswordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This is an exact match on the combined hidden-password type. Any other type falls
				// to the else branch, which hides the password.
				if(passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)){
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					showPasswordButton.setImageResource(R.drawable.eye_open);
				}else{
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					showPasswordButton.setImageResource(R.drawable.eye_close);
				}
			}
		});

		// If the service is already running, only a bind is made. Because username and password
		// are still null on this path, onServiceConnected either opens the channel (already logged
		// in once) or waits for a login click.
		if (AppUtils.isServiceRunning(LoginActivity.this,
				"com.belletor.pttlib.service.InterpttService")) {
			serviceBound = bindService(serviceIntent, serviceConnection, 0);
		} else {
			// 看是否需要自动登录
			boolean isAutoLogin = AppSettings.getInstance(LoginActivity.this)
					.isAutoLogin();
			// Auto-login stores the saved credentials in the fields, then starts and binds the
			// service. The login itself is sent from onServiceConnected.
			if (isAutoLogin) {
				username = AppSettings.getInstance(LoginActivity.this)
						.getUsername();
				password = AppSettings.getInstance(LoginActivity.this)
						.getPassword();
				if (AppUtils.isValidAccount(this.username)
						&& AppUtils.isValidPassword(this.password)) {
					startService(serviceIntent);
					serviceBound = bindService(serviceIntent, serviceConnection,
							0);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// When the channel was never opened, the observer is removed, disconnect runs on a new
		// thread, the service is stopped and System.exit(0) ends the process. In that case the
		// unbind steps below do not run. They are reached only after openChannel.
		if (service != null) {
			service.unregisterObserver(serviceObserver);
			if (!channelOpened) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						service.disconnect();
					}
				}).start();
				service.stopSelf();
				System.exit(0);
			}
			if (serviceConnection != null) {
				if (serviceBound) {
					unbindService(serviceConnection);
				}
				serviceConnection = null;
			}
			service = null;
		}
		super.onDestroy();
	}

	/**
	 * 输入框内容变动时监听
	 */
	private class LoginInputWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
			// Empty
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Empty
		}

		/**
		 * Both fields are re-read on every change, so the button reflects the pair, not only the
		 * field being edited.
		 */
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// 同时判断两个框的内容
			String account = usernameField.getText().toString();
			String password = passwordField.getText().toString();
			if (AppUtils.isValidAccount(account)
					&& AppUtils.isValidPassword(password)) {
				loginButton.setEnabled(true);
			} else {
				loginButton.setEnabled(false);
			}
		}
	}

	/**
	 * 这里监听从service发来的消息(被拒绝的原因)
	 */
	private BaseServiceObserver serviceObserver = new BaseServiceObserver() {
		@Override
		public void onConnectionStateChanged(InterpttService.ConnState connState) {
			switch (connState) {
			// The form is re-enabled on every disconnect. The toast (code 4) is shown only when
			// notifyOnDisconnect is still true.
			case CONNECTION_STATE_DISCONNECTED: { // 断开连接
				setFormEnabled(true);
				if (notifyOnDisconnect) {
					Message msg = new Message();
					msg.what = 4;
					messageHandler.sendMessage(msg);
				}
				break;
			}
			default:
				break;
			}
		}

		@Override
		public void onRejected(ServerProto.Reject.RejectType rejectType) { // 被拒绝时提示
														// (rejectType == None
														// 则登录成功)
			Message msg = new Message();
			// None means the server accepted the login, so the channel screen opens. The three
			// credential rejections also stop the service before reporting code 0.
			switch (rejectType) {
			case None: // 连接上服务器
				openChannel();
				break;
			case InvalidUsername: // 无效的用户名
			case WrongUserPW: // 用户密码错
			case AuthenticatorFail: // 鉴权失败
				if (service != null) {
					service.stopSelf();
				}
				msg.what = wrongCredentialsCode;
				messageHandler.sendMessage(msg);
				break;
			case ServerFull: // 服务器已满
				msg.what = serverFullCode;
				messageHandler.sendMessage(msg);
				break;
			case WrongVersion: // 版本号错
				msg.what = 2;
				messageHandler.sendMessage(msg);
				break;
			case WrongClientType: // 客户端错
				msg.what = 3;
				messageHandler.sendMessage(msg);
				break;
			default:
				break;
			}
		}
	};

	// 处理服务返回的信息并显示给用户
	Handler messageHandler = new Handler(Looper.getMainLooper()) {
		// Every message first re-enables the form. A code not listed below only does that.
		public void handleMessage(Message msg) {
			setFormEnabled(true);
			switch (msg.what) {
			case wrongCredentialsCode: // 用户名或密码错误
				AppUtils.showToast(LoginActivity.this,
						R.string.user_or_password_wrong);
				break;
			case serverFullCode: // 服务器已满
				AppUtils.showToast(LoginActivity.this, R.string.server_full);
				break;
			case 2: // 版本号错
				AppUtils.showToast(LoginActivity.this, R.string.wrong_version);
				break;
			case 3: // 客户端错
				AppUtils.showToast(LoginActivity.this,
						R.string.wrong_client_type);
				break;
			case 4: // 连接失败
				// Code 4 builds its toast directly, placing it at the bottom, instead of using
				// AppUtils.showToast.
				Toast toast = Toast.makeText(LoginActivity.this,
						R.string.connect_fail_please_retry, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
				break;
			}
		}
	};

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.tv_version:
			// Long-pressing the version text opens an editor for the server address, prefilled
			// with the saved value. An empty input stores the hint value instead. The method
			// returns false, so the long press is reported as not consumed.
			final EditText etServerAddr = new EditText(this);
			String serverAddr = AppSettings.getInstance(this)
					.getServerAddress();
			etServerAddr.setHint("www.voiceserver.example");
			etServerAddr.setText(serverAddr);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("服务器地址，勿改!").setView(etServerAddr)
					.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String inputAddr = etServerAddr.getText().toString();
					if (inputAddr.length() == 0) {
						AppSettings.getInstance(LoginActivity.this)
								.setServerAddress("www.voiceserver.example");
					} else {
						AppSettings.getInstance(LoginActivity.this)
								.setServerAddress(inputAddr);
					}
				}
			});
			builder.show();
			break;
		default:
			break;
		}
		return false;
	}
}
