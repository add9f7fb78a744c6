/*
 * Wraps the one-shot significant motion trigger sensor and forwards each trigger to an
 * ISignificantMotionCallback. init looks up the SensorManager and sensor from the activity and
 * must come before registering or removing. registerSensorListener arms the trigger and
 * removeSensorListener cancels it.
 */
package com.lorvimex.androidplugin.significantmotion;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

public class SignificantMotionController extends TriggerEventListener {

    private static String _tag = SignificantMotionController.class.getSimpleName();
    private SensorManager mSensorManager;
    private Sensor sensor;

    private ISignificantMotionCallback iSignificantMotionCallback;

    private Activity activity;

    public SignificantMotionController(Activity pActivity){
        activity = pActivity;
    }

    public void init(){
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Null when the device lacks this sensor, in which case registering and removing do
        // nothing.
        sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
    }

    @Override
    public void onTrigger(TriggerEvent triggerEvent) {
        // With no callback set, the trigger is dropped.
        if(iSignificantMotionCallback!= null) {
            iSignificantMotionCallback.onSignificantMotion();
        }
    }

    public void registerSensorListener(){
        // devices without a significant motion sensor have no sensor to request
        if(sensor != null) {
            mSensorManager.requestTriggerSensor(this, sensor);
        }
    }

    public void removeSensorListener() {
        if(sensor != null) {
            mSensorManager.cancelTriggerSensor(this, sensor);
        }
    }

    public void setCallbackListener(ISignificantMotionCallback callback){
        iSignificantMotionCallback = callback;
    }
}
