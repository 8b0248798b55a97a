/*
 * Shows a screen, even over the lock screen, that asks the user to accept or refuse a pending
 * temporary-channel invitation. onCreate binds to InterpttService, and only once
 * onServiceConnected delivers the service does it fill in the inviter's nick and attach the accept
 * and deny handlers. Broadcasting the close action finishes it from elsewhere. Each onResume takes
 * a fresh wake lock that turns the screen on and keeps it lit, and onDestroy releases it.
 */
package com.belletor.pttlib.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Keep;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.pttlib.R;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.Channel;

@Keep
public class AlarmAlert extends Activity {

    /**
     * Replaced on every onResume and held until the next resume or onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;
	private ServiceConnection mServiceConnection = null;
	/**
	 * Holds what bindService returned, so onDestroy only unbinds a connection that was actually
	 * bound.
	 */
	private boolean mServiceBind = false;
	private InterpttService mService;
    private TextView mTVMessage;
    private ImageView mIVAccept;
    private ImageView mIVDeny;
	/**
	 * Registered in onCreate and unregistered in onDestroy; it is nulled there so the unregister
	 * runs at most once.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.belletor.pttlib.broadcast_close_alarmalert")) {
				finish();
			}
		}
	};

	
	/**
	 * Must run before bindService in onCreate, because bindService is handed the connection built
	 * here.
	 */
	private void initServiceConnection() {
		mServiceConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className,
					IBinder service) {
				InterpttService.LocalBinder binder = (InterpttService.LocalBinder) service;
				mService = binder.getService();
				// With no pending channel the nick stays empty, so the message starts with a bare
				// space.
				Channel chan = mService.getTmpPendingChan();
				String nick = "";
				if (chan != null)
					nick = chan.creatorNick;
                // The views are looked up only after connecting, so until the service arrives the
                // accept and deny images have no click handlers.
                mTVMessage = (TextView) findViewById(R.id.tv_alert_message);
                mTVMessage.setText(nick + " " + getString(R.string.inviting_you));
                mIVAccept = (ImageView) findViewById(R.id.iv_accept_call);
                mIVAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Accepts the call, then opens the service's floating intent in a new task
                        // if it has one, then closes this prompt.
                        mService.acceptTmpCall(true);
                        Intent i = mService.getFloatIntent();
                        if (null != i) {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        finish();
                    }
                });
                mIVDeny = (ImageView) findViewById(R.id.iv_deny_call);
                mIVDeny.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mService.acceptTmpCall(false);
                        finish();
                    }
                });

			}


			public void onServiceDisconnected(ComponentName className) {
				// Nulling the connection here means onDestroy will not try to unbind after the
				// service has gone away.
				mService = null;
				mServiceConnection = null;
			}

		};
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both flags are cleared again in onDestroy.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.tmp_channel_alert);
		Intent localIntent = new Intent(this, InterpttService.class);
		initServiceConnection();
		// Flags of 0 leave out BIND_AUTO_CREATE, so this bind does not start the service.
		mServiceBind = bindService(localIntent, mServiceConnection, 0);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.belletor.pttlib.broadcast_close_alarmalert");
		registerReceiver(closeReceiver, intentFilter);

	}
	
	@Override
	protected void onDestroy() {
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		if (null != closeReceiver) {
				unregisterReceiver(closeReceiver);
				closeReceiver = null;
			}
		// Only drops the reference; the unbind below ends the binding.
		if (null != mService) {

				mService = null;
			}
			if (null != mServiceConnection) {
				if (mServiceBind == true)
					unbindService(mServiceConnection);
				mServiceConnection = null;
			}

		mWakeLock.release();
		super.onDestroy();
	}

    @Override
    protected void onResume() {
        super.onResume();
        if (mWakeLock != null) mWakeLock.release(); // the lock of the previous resume
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK // 保持屏幕亮着（可变暗）
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SimpleTimer"); // 打开屏幕。
        mWakeLock.acquire();    //申请WakeLock
    }
}
