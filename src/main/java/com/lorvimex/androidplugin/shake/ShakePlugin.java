/*
 * Static front end that owns one ShakeController and forwards calls to it on the activity's UI
 * thread. init stores the activity and posts the controller's creation, so it must be called
 * before any other method, because each of them reads _activity and shakeController. Every
 * forwarding method also shows a short toast while isDebug is set, and it stays set until SetDebug
 * receives 0.
 */
package com.lorvimex.androidplugin.shake;

import android.app.Activity;
import android.widget.Toast;

public class ShakePlugin {

    private static Activity _activity;
    private static String _tag = ShakePlugin.class.getSimpleName();

    private static ShakeController shakeController;
    /**
     * Starts true, so toasts appear until SetDebug is called with 0.
     */
    private static boolean isDebug = true;

    public static void SetDebug(final int val){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only 0 turns debug off; any other value turns it on and shows a toast confirming
                // it.
                if(val == 0){
                    isDebug = false;
                }
                else {
                    isDebug = true;
                    Toast.makeText(_activity, _tag+"enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void init(Activity activity, final IShakeCallback ishakeCallback) {
        // Stored right away, outside the posted block, so later calls can post to this activity's
        // UI thread even before the controller exists.
        _activity = activity;

        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Built inside the posted block, so shakeController stays null until the UI thread
                // runs it. A later call posted from the same thread is queued behind it.
                shakeController = new ShakeController(_activity);
                // The callback is attached before init, but the controller only uses it when
                // sensor events arrive.
                shakeController.setCallbackListener(ishakeCallback);
                shakeController.init();
            }
        });
    }

    public static void registerSensorListener(final int sensorType) {

        _activity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                // The int passed through selects the sampling rate, as mapped in
                // ShakeController.registerSensorListener.
                shakeController.registerSensorListener(sensorType);
                if(isDebug){
                    Toast.makeText(_activity, _tag + " register Sensor Listener", Toast.LENGTH_SHORT).show();
                }
            }});
    }

    public static void removeSensorListener() {
        _activity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                shakeController.removeSensorListener();
                if(isDebug){
                    Toast.makeText(_activity, _tag + " remove Sensor Listener", Toast.LENGTH_SHORT).show();
                }
            }});

    }

    public static void resetShakeCount(){
        _activity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                // Runs on the UI thread like the other calls, so the reset stays in order with the
                // other posted changes.
                shakeController.resetShakeCount();
                if(isDebug){
                    Toast.makeText(_activity, _tag + " reset Shake Count", Toast.LENGTH_SHORT).show();
                }
            }});
    }

    public static void setDelayUpdate(final int delayUpdate){
        _activity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                shakeController.setDelayUpdate(delayUpdate);
                if(isDebug){
                    Toast.makeText(_activity, _tag + " setDelayUpdate", Toast.LENGTH_SHORT).show();
                }
            }});
    }

    public static void setSensitivity(final int sensitivity){
        _activity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                shakeController.setSensitivity(sensitivity);
                if(isDebug) {
                    Toast.makeText(_activity, _tag + " setSensitivity", Toast.LENGTH_SHORT).show();
                }
            }});
    }

}
