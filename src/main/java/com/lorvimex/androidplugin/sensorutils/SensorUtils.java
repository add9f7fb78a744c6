/*
 * Answers whether the device declares certain motion sensor features, by asking the activity's
 * PackageManager through hasSystemFeature. The step counter and step detector checks first require
 * API level 19 (KitKat) and return false below it.
 */
package com.lorvimex.androidplugin.sensorutils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;

public class SensorUtils {
    public final String LOG_TAG = "Android Sensor SensorUtils";
    /**
     * SDK level captured once at construction.
     */
    public int currentApiVersion;
    private Activity activity;
    private ProgressDialog mProgress;
    private boolean isConnectedToInternet = false;
    public boolean isImmersiveMode = false;

    public SensorUtils(Activity activity){
        this.activity = activity;
        this.currentApiVersion = Build.VERSION.SDK_INT;
    }

    /**
     * Has Accelerometer
     */
    public boolean hasAccelerometer(){

        return activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    public boolean hasGyroscope(){
        return activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    public boolean hasStepCounter(){
        // The && short-circuits, so below KitKat the feature lookup is skipped and the result is
        // false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
    }

    public boolean hasStepDetector(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
    }


}
