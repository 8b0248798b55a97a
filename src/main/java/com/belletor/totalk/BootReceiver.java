/*
 * Listens for broadcasts and, only for boot completion, starts InterpttService with a dedicated
 * action string marking the start as automatic.
 */
package com.belletor.totalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belletor.pttlib.service.InterpttService;
import com.belletor.totalk.utils.AppSettings;

/**
 * With "Start at boot" on, starts the service at boot; it then logs in with the account it stored.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked first, so any other broadcast delivered here does nothing, and a
        // boot does nothing while the setting is off.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && AppSettings.getInstance(context).isAutoLaunch()) {
            Intent service = new Intent(context, InterpttService.class);
            service.setAction("com.belletor.pttlib.auto_launch");
            context.startService(service);
        }
    }
}
