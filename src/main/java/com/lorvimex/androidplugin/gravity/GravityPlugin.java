/*
 * Static front end that drives one shared GravityController on the activity's UI thread and shows
 * a Toast after each call while debug is on. init must come first, because it stores the Activity
 * that every other method dereferences and creates the controller with its callback. Each method
 * posts its work with runOnUiThread, so calls from one thread reach the controller in the order
 * they were made.
 */
package com.lorvimex.androidplugin.gravity;

import android.app.Activity;
import android.widget.Toast;

public class GravityPlugin {
    private static Activity _activity;
    private static GravityController gravityController;
    private static String _tag = GravityPlugin.class.getSimpleName();
    /**
     * Starts true, so toasts appear until SetDebug(0) is called.
     */
    private static boolean isDebug = true;

    /**
     * Zero turns debug toasts off; any other value turns them on and shows one toast that includes
     * the value.
     */
    public static void SetDebug(final int val){
        _activity.runOnUiThread(new Runnable() {
            public void run()
            {
                if(val == 0) {
                    isDebug = false;
                } else {
                    isDebug = true;
                    Toast.makeText(_activity, _tag + "enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void init(final Activity activity, final IGravityCallback iGravityCallback) {
        // Stored before posting, because the posted Runnable and all later methods read _activity.
        _activity = activity;
        _activity.runOnUiThread(new Runnable() {
            public void run()
            {
                gravityController = new GravityController(_activity);
                gravityController.setCallbackListener(iGravityCallback);
                gravityController.init();
            }
        });
    }

    public static void setDelayUpdate(final int delayUpdate) {
        _activity.runOnUiThread(new Runnable() {
            public void run()
            {
                // The controller raises values of 0 or less to 1.
                gravityController.setDelayUpdate(delayUpdate);

                if(isDebug) {
                    Toast.makeText(_activity, _tag + " setDelayUpdate" , Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    public static void setSensitivity(final int sensitivity) {
        _activity.runOnUiThread(new Runnable() {
            public void run()
            {
                gravityController.setSensitivity(sensitivity);
                if(isDebug) {
                    Toast.makeText(_activity, _tag + " setSensitivity" , Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * sensorType is the delay code passed on to GravityController.registerSensorListener: 0 to 3,
     * anything else meaning fastest.
     */
    public static void registerSensorListener(final int sensorType) {
        _activity.runOnUiThread(new Runnable() {
            public void run()
            {
                // Does nothing on a device without a gravity sensor, but the debug toast is still
                // shown.
                gravityController.registerSensorListener(sensorType);
                if(isDebug) {
                    Toast.makeText(_activity, _tag + " register Sensor Listener" , Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    public static void removeSensorListener() {
        _activity.runOnUiThread(new Runnable() {
            public void run()
            {
                gravityController.removeSensorListener();
                if(isDebug) {
                    Toast.makeText(_activity, _tag + " remove Sensor Listener" , Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
