package com.lorvimex.androidplugin.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Starts PedometerService after a reboot with hasboot = 1, so that the service carries the totals
 * on from the saved offsets once the step counter has restarted from zero.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent serviceIntent = new Intent(context, PedometerService.class);
            Bundle bundleExtra = new Bundle();
            bundleExtra.putInt("hasboot", 1);
            serviceIntent.putExtras(bundleExtra);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(serviceIntent);
            } else {
                context.startForegroundService(serviceIntent);
            }
        }
    }
}
