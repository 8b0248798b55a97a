/*
 * Turns media-button broadcasts into the library's own headset key broadcasts when headset key
 * support is enabled in LibSettings. Hook, play and pause keys act only on release: a release more
 * than 1000 ms after the previous release sends a toggle, a quicker one sends an up. Next and
 * previous send down on press and up on release. Each handled event aborts the broadcast so later
 * receivers of an ordered broadcast do not get it.
 */
package com.belletor.pttlib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.view.KeyEvent;

@Keep
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    /**
     * Static, so the timing is shared by every receiver instance for the process lifetime;
     * starting at 0 makes the first release count as slow.
     */
    private static long lastShortPressUpTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Media-button intents without a key event are ignored.
            if (event == null) {
                return;
            }
            int action = event.getAction();
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if(LibSettings.getInstance(context).getSupportHeadsetKey()){
                        // Presses of these keys are neither forwarded nor aborted; only the
                        // release is handled.
                        if (action == KeyEvent.ACTION_UP) {
                            long currentTime = System.currentTimeMillis();
                            // E.g. two releases 600 ms apart send toggle then up; if they are 1500
                            // ms apart both send toggle.
                            if(currentTime-lastShortPressUpTime>1000){
                                Intent tintent = new Intent();
                                tintent.setAction("com.belletor.pttlib.headset.key.toggle");
                                context.sendBroadcast(tintent);
                            }else {
                                Intent tintent = new Intent();
                                tintent.setAction("com.belletor.pttlib.headset.key.up");
                                context.sendBroadcast(tintent);
                            }
                            // Updated on every release, so the gap is always measured from the
                            // previous release, whichever broadcast it sent.
                            lastShortPressUpTime = currentTime;
                            abortBroadcast();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if(LibSettings.getInstance(context).getSupportHeadsetKey()){
                        // Press and release are forwarded as separate down and up broadcasts, with
                        // no timing check.
                        if (action == KeyEvent.ACTION_DOWN) {
                            Intent tintent = new Intent();
                            tintent.setAction("com.belletor.pttlib.headset.key.down");
                            context.sendBroadcast(tintent);
                            abortBroadcast();
                        }else if (action == KeyEvent.ACTION_UP){
                            Intent tintent = new Intent();
                            tintent.setAction("com.belletor.pttlib.headset.key.up");
                            context.sendBroadcast(tintent);
                            abortBroadcast();
                        }
                    }

                    break;
            }
        }
    }
}
