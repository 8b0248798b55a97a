/*
 * Checks how MediaButtonIntentReceiver turns headset key events into the library's headset key
 * broadcasts. The hook key toggles and then releases, and the next key holds and releases. Nothing
 * is sent at all when the headset key setting is off.
 */
package com.belletor.pttlib.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonIntentReceiverTest {

    private List<String> press(Application app, int keyCode, int... actions) {
        // Each call registers a fresh receiver and sends one ordered ACTION_MEDIA_BUTTON broadcast
        // per action. The main Looper runs after each one, so the receiver has handled a key
        // before the next arrives.
        app.registerReceiver(new MediaButtonIntentReceiver(), new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        for (int action : actions) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            app.sendOrderedBroadcast(intent, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> sent = new ArrayList<>();
        // getBroadcastIntents holds every broadcast sent so far; leaving out the media button ones
        // keeps only what the receiver sent, including anything from an earlier call that was not
        // cleared.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())) sent.add(i.getAction());
        }
        return sent;
    }

    @Test
    public void hookReleaseTogglesThenQuickReleaseSendsUp() {
        Application app = RuntimeEnvironment.getApplication();
        LibSettings.getInstance(app).setSupportHeadsetKey(true);
        assertEquals(java.util.Arrays.asList("com.belletor.pttlib.headset.key.toggle", "com.belletor.pttlib.headset.key.up"),
                press(app, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP, KeyEvent.ACTION_UP));
    }

    @Test
    public void nextKeyHoldsAndNothingWhenHeadsetKeyOff() {
        Application app = RuntimeEnvironment.getApplication();
        LibSettings.getInstance(app).setSupportHeadsetKey(true);
        assertEquals(java.util.Arrays.asList("com.belletor.pttlib.headset.key.down", "com.belletor.pttlib.headset.key.up"),
                press(app, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP));
        // Clears the first call's broadcasts, which the next call would otherwise count too.
        shadowOf(app).clearBroadcastIntents();
        LibSettings.getInstance(app).setSupportHeadsetKey(false);
        assertEquals(0, press(app, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN).size());
    }
}
