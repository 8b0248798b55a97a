/*
 * Checks the floating window shown while the app's activity is in the background. After login,
 * with no activity showing and the float window on, exactly one view is in the window manager and
 * it names the channel. Holding its surface makes the service talk and shows the user's name, and
 * lifting it ends the talk.
 */
package com.belletor.pttlib.view;

import static com.belletor.pttlib.service.ServerRig.waitFor;
import static com.belletor.pttlib.service.ServerRig.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belletor.pttlib.R;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.InterpttService.MicState;
import com.belletor.pttlib.service.ServerRig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowViewTest {
	@Rule
	public final ServerRig rig = new ServerRig();

	@Test
	public void inTheBackgroundTheFloatWindowShowsTheChannelAndItsButtonTalks() throws Exception {
		InterpttService service = rig.login(rig.alice);
		service.activityShowing(false);
		service.setFloatWindow(true);

		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		// Exactly one view means the float window is the only thing added to the window manager.
		assertEquals(1, views.size());
		View window = views.get(0);
		TextView talker = (TextView) window.findViewById(R.id.tv_talking_user_fw);
		assertEquals("Ops", ((TextView) window.findViewById(R.id.tv_chan_state_fw)).getText().toString());

		// A touch at (20, 20) presses; the up event at 300 ms on the same spot releases.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		waitFor(service, MicState.MIC_TALKING);
		waitUntil(() -> talker.getVisibility() == View.VISIBLE && "Alice".equals(talker.getText().toString()));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 20, 20, 0));
		waitFor(service, MicState.MIC_READY);
	}
}
