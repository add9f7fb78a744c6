/*
 * Static bridge that drives one shared RotationVectorController from outside code. Each method
 * runs its work inside Activity.runOnUiThread. init must be called first, because every other
 * method dereferences _activity and the controller it creates. Calls made after init from one
 * thread reach the UI thread in order, so the controller exists by the time later runnables run.
 * While debug is on, which is the default, each action shows a short toast.
 */
package com.lorvimex.androidplugin.rotationvector;

import android.app.Activity;
import android.widget.Toast;

public class RotationVectorPlugin {
    //Private property
    private static Activity                                 _activity;
    private static RotationVectorController                rotationVectorController;
    private static String                                   _tag              = RotationVectorPlugin.class.getSimpleName();
    /**
     * Starts true, so toasts appear until SetDebug(0) turns them off.
     */
    private static boolean                                  isDebug           = true;

    public static void SetDebug(final int val) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only 0 disables debug; any other value enables it and shows a toast with that
                // value.
                if (val == 0) {
                    isDebug = false;
                } else {
                    isDebug = true;
                    Toast.makeText(_activity, _tag + "enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void init(Activity activity,final IRotationVectorCallback iRotationVectorCallback) {
        _activity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each init replaces the controller. A listener registered on an earlier
                // controller is not removed by later removeSensorListener calls.
                rotationVectorController = new RotationVectorController(_activity);
                rotationVectorController.setCallbackListener(iRotationVectorCallback);
                rotationVectorController.init();
            }
        });
    }

    /**
     * [registerSensorListener description]
     *
     * @param sensorType [Sensor Delay Type: 0 - Fastest, 1 - Game, 2 - UI, 3 - Normal]
     */
    public static void registerSensorListener(final int sensorType) {
        // sensorType goes unchanged to the controller, where unknown values mean fastest.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rotationVectorController.registerSensorListener(sensorType);

                // The toast follows the registration call, so it appears even if no rotation
                // vector sensor was found.
                if (isDebug) {
                    Toast.makeText(_activity, _tag + " register Sensor Listener", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void removeSensorListener() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rotationVectorController.removeSensorListener();

                if (isDebug) {
                    Toast.makeText(_activity, _tag + " remove Sensor Listener", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * @param delayUpdate Delay time between update
     */
    public static void setDelayUpdate(final int delayUpdate) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Values of 0 or less are stored as 1 by the controller.
                rotationVectorController.setDelayUpdate(delayUpdate);

                if (isDebug) {
                    Toast.makeText(_activity, _tag + " setDelayUpdate", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * @param sensitivity sensitivity
     */
    public static void setSensitivity(final int sensitivity) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Values of 0 or less are stored as 1 by the controller.
                rotationVectorController.setSensitivity(sensitivity);

                if (isDebug) {
                    Toast.makeText(_activity, _tag + " setSensitivity", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
