/*
 * Detects shakes from the default accelerometer and reports them through an IShakeCallback. init
 * looks up the SensorManager and sensor from the activity; before init the sensor is null, so
 * registering or removing the listener does nothing. onSensorChanged processes a reading at most
 * once per delayUpdate milliseconds, turns the change in the summed axes into a speed, and
 * compares it with sensitivity. Each hit increments shakeCount and fires the callback. The setters
 * and resetShakeCount adjust or clear that state between events.
 */
package com.lorvimex.androidplugin.shake;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ShakeController implements SensorEventListener {

    private static String _tag = ShakeController.class.getSimpleName();

    private SensorManager mSensorManager;
    private Sensor accelerometerSensor;

    private float last_x, last_y, last_z;
    private long lastUpdate = 0;
    /**
     * Threshold that the computed speed must exceed; setSensitivity keeps it at 1 or more.
     */
    private int sensitivity = 1100;
    /**
     * Minimum gap in milliseconds between processed readings; readings that arrive sooner are
     * dropped without updating last_x, last_y or last_z.
     */
    private int delayUpdate = 150; // default 150
    /**
     * Running number of detected shakes, cleared only by resetShakeCount.
     */
    private int shakeCount = 0;
    private IShakeCallback ishakeCallback;

    private Activity activity;

    public ShakeController(Activity pActivity){
        activity = pActivity;
    }

    public void init(){
        // Must run before registerSensorListener, which uses the manager and sensor looked up
        // here.
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without an accelerometer, which turns both listener methods into no-ops.
        accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor mySensor = event.sensor;
        float x, y, z;

        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            x = event.values[0];
            y = event.values[1];
            z = event.values[2];

            long curTime = System.currentTimeMillis();
            // lastUpdate starts at 0, so the first event sees a gap as large as the current epoch
            // time and a speed near zero. That reading only seeds last_x, last_y and last_z.
            long diffTime = (curTime - lastUpdate);

            if (diffTime > delayUpdate) {
                lastUpdate = curTime;
                // Speed is the change in the sum of the three axes per millisecond, scaled by
                // 10000. For example, a sum change of 30 over 200 ms gives 30 / 200 * 10000 =
                // 1500, which beats the default 1100.
                float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;

                if (speed > sensitivity) {
                    shakeCount++;
                    if (ishakeCallback != null) {
                        JSONObject json = new JSONObject();
                        try {
                            // The JSON carries the previously processed reading, not the current
                            // x, y and z.
                            json.put("x", last_x);
                            json.put("y", last_y);
                            json.put("z", last_z);
                            ishakeCallback.onAccelerometer(json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // If building the JSON fails, the callback is still called, with an
                            // empty string instead of the values.
                            ishakeCallback.onAccelerometer("");
                        }
                        // Passes the updated count and the speed that crossed the threshold.
                        ishakeCallback.onShake(shakeCount,speed);
                    }
                }
                // Saved after the check on every processed reading, shake or not, so the next
                // speed is measured against this one.
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }

    }

    public void registerSensorListener(int sensorSpeed) {
        if (accelerometerSensor == null)
            return;
        // 0 to 3 select the fastest, game, UI and normal rates; any other value falls back to the
        // fastest rate.
        switch(sensorSpeed) {
            case 0:
                mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
                mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
                break;
            case 1:
                mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
                mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
                break;
            case 2:
                mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
                mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
                break;
            case 3:
                mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
                mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
                break;
            default:
                mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
                mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

    }

    public void removeSensorListener() {
        // The null check also keeps the uninitialised manager from being touched when init never
        // ran.
        if (accelerometerSensor != null)
            mSensorManager.unregisterListener(this, accelerometerSensor);
    }

    public void resetShakeCount(){
        shakeCount = 0;
    }

    public void setCallbackListener(IShakeCallback callback){
        ishakeCallback = callback;
    }

    public void setDelayUpdate(int value){
        delayUpdate = value;
        // Zero or negative delays are raised to 1 ms.
        if(delayUpdate <=0){
            delayUpdate = 1;
        }
    }

    public void setSensitivity(int value){
        sensitivity = value;
        // Values of zero or below become 1.
        if(sensitivity <=0){
            sensitivity = 1;
        }
    }
}
