/*
 * Static front end that holds one SignificantMotionController and forwards each call to it on the
 * activity's UI thread. init stores the activity at once and posts the controller's creation, so
 * it must be called before the other methods, which use both. While isDebug is true, which is its
 * starting value, registering and removing each show a toast.
 */
package com.lorvimex.androidplugin.significantmotion;

import android.app.Activity;
import android.widget.Toast;

public class SignificantMotionPlugin {

    private static Activity _activity;
    private static String _tag = SignificantMotionPlugin.class.getSimpleName();

    private static SignificantMotionController significantMotionController;
    private static boolean isDebug = true;

    /**
     * Show or hide message
     */
    public static void SetDebug(final int val) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only 0 disables debug toasts; any other value enables them and shows a toast
                // with that value.
                if (val == 0) {
                    isDebug = false;
                } else {
                    isDebug = true;
                    Toast.makeText(_activity, _tag + "enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Init class
     */
    public static void init(Activity activity, final ISignificantMotionCallback callback) {
        // Kept immediately so later calls can post to this UI thread before the controller is
        // built.
        _activity = activity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created on the UI thread; calls posted afterwards from the same thread run after
                // this block.
                significantMotionController = new SignificantMotionController(_activity);
                significantMotionController.setCallbackListener(callback);
                significantMotionController.init();
            }
        });
    }

    /**
     * Use this to register the significant motion listener
     */
    public static void registerSensorListener() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Arms a single trigger; once it fires, this must be called again to hear the next
                // one.
                significantMotionController.registerSensorListener();
                if (isDebug) {
                    Toast.makeText(_activity, _tag + " registerSensorListener", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    public static void removeSensorListener() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancels a trigger that has not fired yet; the sensor null check inside makes
                // this harmless on devices without the sensor.
                significantMotionController.removeSensorListener();
                if (isDebug) {
                    Toast.makeText(_activity, _tag + " removeSensorListener", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
