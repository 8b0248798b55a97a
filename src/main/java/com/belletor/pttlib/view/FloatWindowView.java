package com.belletor.pttlib.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belletor.pttlib.R;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.LibSettings;

import java.lang.reflect.Field;

/**
 * A draggable floating push-to-talk button hosted by the WindowManager. Its caller must hand in
 * the window layout params through setParams and the service through setService before any touch
 * arrives, since both are used without null checks. A touch starts a 200 ms timer. Dragging moves
 * the window and saves the position, and lifting the finger always reports a release to the
 * service. When the timer ends it either presses talk, if the finger is still down, or opens the
 * service's floating activity for a quick tap; any drag cancels both. micStateChange and
 * refreshTalkingState repaint the button and labels, preferring service-supplied bitmaps over
 * built-in drawables.
 */
public class FloatWindowView extends LinearLayout {

	/**
	 * Static, so every instance shares the size read from the inflated layout's params in the
	 * constructor.
	 */
	public static int viewWidth;
    public static int viewHeight;

	/**
	 * Zero means not yet read, or the lookup failed, so it is tried again on the next call.
	 */
	private static int statusBarHeight;

	private WindowManager windowManager;

	private WindowManager.LayoutParams mParams;
	
	/**
	 * Finger position in screen coordinates with the status bar height subtracted.
	 */
	private float xInScreen;

	private float yInScreen;

	/**
	 * Finger offset inside the view at ACTION_DOWN; subtracting it keeps the same point of the
	 * button under the finger while dragging.
	 */
	private float xWhenDown;

	private float yWhenDown;

	/**
	 * Position at the previous event, used to measure movement between consecutive events.
	 */
	private float lastX;

	private float lastY;
	
	private ImageView mIVPtt;
	private ImageView mIVPttCirc;
	private TextView mTVTalkingUser;
	private TextView mTVChanState;
	private ImageView mIVVoiceOn;
	private InterpttService mService;

    // 已经产生拖动行为
	private boolean hasMove = false;

	private Context mContext = null;


	public FloatWindowView(Context context) {
		super(context);
		mContext = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.float_window, this);
		View view = findViewById(R.id.ll_float_layout);
		viewWidth = view.getLayoutParams().width;
		viewHeight = view.getLayoutParams().height;
		mIVPtt = (ImageView) findViewById(R.id.iv_ptt_float);
		mIVPttCirc = (ImageView) findViewById(R.id.iv_ptt_circle_float);
        mTVTalkingUser = (TextView) findViewById(R.id.tv_talking_user_fw);
        mTVChanState = (TextView) findViewById(R.id.tv_chan_state_fw);
        mIVVoiceOn = (ImageView) findViewById(R.id.iv_float_voice_on);
        mIVVoiceOn.setOnClickListener(new OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		if (mService != null) {
					mService.toggleVoiceOn();
				}

        	}
        });

	}

	/**
	 * True between ACTION_DOWN and ACTION_UP; the timer reads it to tell a hold from a tap.
	 */
	private boolean keyDown = false;

	/**
	 * One-shot and restarted on each ACTION_DOWN. A finger down at 0 ms and up at 100 ms with no
	 * drag is a tap, so at 200 ms the floating activity opens. A finger still down at 200 ms
	 * starts talking. Any drag does neither.
	 */
	private CountDownTimer timer = new CountDownTimer(200, 200){

		@Override
		public void onFinish() {

			if (keyDown) {
				if (!hasMove)
					mService.userPressDown(false);
			} else {
				if (!hasMove) {
					if (mContext != null) {
						Intent i = mService.getFloatIntent();
						if (null != i) {
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(i);
						}
					}
				}
			}	
			
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	};
	/**
	 * 用于获取状态栏的高度。
	 *
	 * @return 返回状态栏高度的像素值。
	 */
	private int getStatusBarHeight() {
		// Reads a platform-internal dimension by reflection; if that throws, the trace is printed
		// and 0 is returned, leaving y uncorrected.
		if (statusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(o);
				statusBarHeight = getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	private void updateViewPosition() {
		// With the finger at (300, 500) after the bar adjustment and touched at (20, 30) inside
		// the view, the window moves to (280, 470).
		mParams.x = (int) (xInScreen - xWhenDown);
		mParams.y = (int) (yInScreen - yWhenDown);
		windowManager.updateViewLayout(this, mParams);
        // Saved on every drag step, which requires mService to be set.
        LibSettings.getInstance(mService).setFloatWindowX(mParams.x);
        LibSettings.getInstance(mService).setFloatWindowY(mParams.y);
		hasMove = true;
	}

	/**
	 * Ready and not-ready states show the up image, and every other state shows the down image.
	 * Each state pairs this with its own background. A bitmap from the service wins over the
	 * bundled drawable.
	 */
	public void micStateChange(InterpttService.MicState state) {
		switch (state) {

		case MIC_NOREADY:
            Bitmap img = mService.getBitmapFloatWindowPttPicUp();

            if (img == null) {
                mIVPtt.setImageResource(R.drawable.ic_ptt_up);
            } else {
                mIVPtt.setImageBitmap(img);
            }
			// If there is no not-ready bitmap, the ready bitmap is used before falling back to the
			// drawable.
			img = mService.getBitmapFloatWindowPttBackgroundNoReady();
			if (img == null) {
                img = mService.getBitmapFloatWindowPttBackgroundReady();
            }
			if (img == null)
				mIVPttCirc.setImageResource(R.drawable.ic_ptt_circle_noready);
			else
				mIVPttCirc.setImageBitmap(img);
			break;
		case MIC_READY:
            img = mService.getBitmapFloatWindowPttPicUp();

            if (img == null) {
                mIVPtt.setImageResource(R.drawable.ic_ptt_up);
            } else {
                mIVPtt.setImageBitmap(img);
            }

			img = mService.getBitmapFloatWindowPttBackgroundReady();
			if (img == null)
				mIVPttCirc.setImageResource(R.drawable.ic_ptt_circle_ready);
			else
				mIVPttCirc.setImageBitmap(img);
			break;
		case MIC_APPLYING:
            img = mService.getBitmapFloatWindowPttPicDown();

            if (img == null) {
                mIVPtt.setImageResource(R.drawable.ic_ptt_down);
            } else {
                mIVPtt.setImageBitmap(img);
            }
            img = mService.getBitmapFloatWindowPttBackgroundApplying();
			if (img == null)
				mIVPttCirc.setImageResource(R.drawable.ic_ptt_circle_applying);
			else
				mIVPttCirc.setImageBitmap(img);
			break;
		case MIC_OPENING_SCO:
            img = mService.getBitmapFloatWindowPttPicDown();

            if (img == null) {
                mIVPtt.setImageResource(R.drawable.ic_ptt_down);
            } else {
                mIVPtt.setImageBitmap(img);
            }
            img = mService.getBitmapFloatWindowPttBackgroundOpeningSco();
			if (img == null)
				mIVPttCirc.setImageResource(R.drawable.ic_ptt_circle_opening_sco);
			else
				mIVPttCirc.setImageBitmap(img);
			break;
		case MIC_TALKING:
            img = mService.getBitmapFloatWindowPttPicDown();

            if (img == null) {
                mIVPtt.setImageResource(R.drawable.ic_ptt_down);
            } else {
                mIVPtt.setImageBitmap(img);
            }

            img = mService.getBitmapFloatWindowPttBackgroundTalking();
			if (img == null)
				mIVPttCirc.setImageResource(R.drawable.ic_ptt_circle_talking);
			else
				mIVPttCirc.setImageBitmap(img);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Reset per gesture, so only a drag within this gesture suppresses the timer actions.
			hasMove = false;

			xWhenDown = event.getX();
			yWhenDown = event.getY();
			
			xInScreen = event.getRawX();
			// Both stored positions take off the same status bar height, so the drag arithmetic
			// stays consistent.
			yInScreen = event.getRawY() - getStatusBarHeight();
			lastX = xInScreen;
			lastY = yInScreen;
			keyDown = true;
            timer.start();
			break;
		case MotionEvent.ACTION_MOVE:

			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight();
			// Squared distance above 50, about 7.07 px. For example, dx=5 and dy=5 give 50 and do
			// not move, while dx=6 and dy=5 give 61 and do. lastX and lastY update on every event,
			// so a very slow drag that stays under the threshold on each step never moves the
			// window.
			if ((xInScreen - lastX) * (xInScreen - lastX) + (yInScreen - lastY)
					* (yInScreen - lastY) > 50) {
				updateViewPosition();
			}

			lastX = xInScreen;
			lastY = yInScreen;
			break;
		case MotionEvent.ACTION_UP:
			keyDown = false;
			// Called on every lift, whether the gesture was a tap, a hold or a drag.
			mService.userPressUp();
			break;
		}
		// Consumes every event so the whole gesture comes to this view.
		return true;
	}

	/**
	 * Offline shows the not-ready look, the offline text and a hidden talker. Online, channel id 0
	 * shows idle; any other channel shows the service's current channel name, not the argument's,
	 * when that setting is on. A null channel leaves the state text unchanged. The talker is shown
	 * only for a non-idle channel with a talking user.
	 */
	public void refreshTalkingState(boolean onLine, Channel channel, User talkingUser) {
        if (!onLine) {
			micStateChange(InterpttService.MicState.MIC_NOREADY);
			mTVChanState.setText(R.string.offline);
			mTVTalkingUser.setVisibility(INVISIBLE);
		} else {
			if (channel != null) {
				if (channel.id == 0) {
					mTVChanState.setText(R.string.idle);
				} else {
					if (mService.getShowChanNameOnFloatWindow()) {
						mTVChanState.setText(mService.getCurrentChannel().name);
					} else {
						mTVChanState.setText("");
					}
				}

			}
            mTVTalkingUser.setVisibility(INVISIBLE);
            if (channel != null && channel.id != 0 && talkingUser != null) {
                mTVTalkingUser.setText(talkingUser.nick);
                mTVTalkingUser.setVisibility(VISIBLE);
            }


		}
	}
	/**
	 * Must be called before any drag, because updateViewPosition edits and applies these params.
	 */
	public void setParams(WindowManager.LayoutParams params) {
		mParams = params;
	}

	/**
	 * Syncs the view with the service's state: the voice icon or its hiding, the channel text
	 * (offline unless connected), and the mic look.
	 */
	public void setService(InterpttService service) {
		mService = service;
		if (mService.getShowVoiceSwitch()) {
			boolean voiceOn = mService.getVoiceOn();
			mIVVoiceOn.setImageResource(voiceOn ? R.drawable.voice_on : R.drawable.voice_off);
		} else {
			mIVVoiceOn.setVisibility(INVISIBLE);
		}
		if (mService.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
            if (mService.getCurrentChannel() != null) {
                if (mService.getCurrentChannel().id == 0) {
                    mTVChanState.setText(R.string.idle);
                } else {
                    if (mService.getShowChanNameOnFloatWindow()) {
                        mTVChanState.setText(mService.getCurrentChannel().name);
					} else {
						mTVChanState.setText("");
					}
				}

			}
		} else {
			mTVChanState.setText(R.string.offline);
		}
		micStateChange(mService.getMicState());
	}

    /**
     * Only swaps the icon; visibility stays as set in setService.
     */
    public void setVoiceOn(boolean voiceOn) {
        mIVVoiceOn.setImageResource(voiceOn ? R.drawable.voice_on : R.drawable.voice_off);
    }
}
