/*
 * Static bridge that exposes SensorUtils checks as blocking calls returning a boolean. Each has*
 * method first posts a debug toast to the UI thread. It then wraps the query in a FutureTask, runs
 * that task through runOnUiThread and waits on get() for the answer. init must be called first: if
 * sensorUtils is still null, the task throws, get() raises ExecutionException and the method
 * returns false.
 */
package com.lorvimex.androidplugin.sensorutils;

import android.app.Activity;
import android.widget.Toast;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class SensorUtilsPlugin {
    //Private property
    private static Activity                                 _activity;
    private static SensorUtils                              sensorUtils;
    private static String                                   _tag              = SensorUtilsPlugin.class.getSimpleName();
    /**
     * Starts true, so every check shows a toast until SetDebug(0) is called.
     */
    private static boolean                                  isDebug           = true;

    public static void SetDebug(final int val) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only 0 disables debug; any other value enables it.
                if (val == 0) {
                    isDebug = false;
                } else {
                    isDebug = true;
                    Toast.makeText(_activity, _tag + " enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Test Accelerometer
     */
    public static boolean hasAccelerometer(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug){
                    Toast.makeText(_activity, _tag+" hasAccelerometer", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The query runs on the UI thread, and the FutureTask carries its result or exception back
        // to the waiting caller.
        FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return sensorUtils.hasAccelerometer();
            }
        });
        // When the caller is already on the UI thread, runOnUiThread runs the task at once, so the
        // get() below does not wait forever.
        _activity.runOnUiThread(task);

        try {
            // Blocks the calling thread until the UI thread has run the task.
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Reached only after an interrupt or a failed query; false is then indistinguishable from
        // "no accelerometer".
        return false;
    }


    /**
     * Test Gyroscope
     */
    public static boolean hasGyroscope(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug){
                    Toast.makeText(_activity, _tag+" hasGyroscope", Toast.LENGTH_SHORT).show();
                }
            }
        });

        FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Same blocking pattern as hasAccelerometer; failure also yields false.
                return sensorUtils.hasGyroscope();
            }
        });
        _activity.runOnUiThread(task);

        try {
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return false;
    }


    public static boolean hasStepCounter(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug){
                    Toast.makeText(_activity, _tag+" checking step counter...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Below KitKat this is false without a feature lookup.
                return sensorUtils.hasStepCounter();
            }
        });
        _activity.runOnUiThread(task);

        try {
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return false;
    }


    public static boolean hasStepDetector(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug){
                    Toast.makeText(_activity, _tag+" checking step detector...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Same pattern; interruption or a missing SensorUtils yields false.
                return sensorUtils.hasStepDetector();
            }
        });
        _activity.runOnUiThread(task);

        try {
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Initialize Plugin SensorUtils
     */
    public static void init(Activity activity) {
        _activity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // SensorUtils is created on the UI thread. A check made before this runnable has
                // run sees null and returns false.
                sensorUtils = new SensorUtils(_activity);
            }
        });
    }
}
