/*
 * Turns linear acceleration readings, which measure motion with gravity removed, into throttled
 * change reports, sent as JSON strings to an ILinearAccelerationCallback. init looks up the sensor
 * and must run before registerSensorListener, which starts events at the chosen rate;
 * removeSensorListener stops them. Each event closer than delayUpdate to the last accepted one is
 * skipped. Otherwise, the change in the summed axes since that event is divided by the elapsed
 * milliseconds and scaled by 10000. The callback runs only when the result exceeds sensitivity.
 */
package com.lorvimex.androidplugin.linearacceleration;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LinearAccelerationController implements SensorEventListener {
    private static String _tag = LinearAccelerationController.class.getSimpleName();
    private ILinearAccelerationCallback iLinearAccelerationCallback;
    private Sensor sensor;
    private SensorManager mSensorManager;
    private Activity activity;

    /*for change detection*/

    private int     sensitivity    = 1100; //minimum change rate to report
    /**
     * In milliseconds; compared with the gap since lastUpdate using a strict greater-than.
     */
    private int     delayUpdate   = 150;   //minimum time between updates

    /**
     * Starts at 0, so the first event's gap is the whole clock value and its scaled change is near
     * zero; that event mainly stores its axes.
     */
    private long lastUpdate   = 0;

    /**
     * Previous accepted axes, starting at 0. Reports send these values, so a report describes the
     * reading before the one that triggered it.
     */
    private float last_x, last_y, last_z;

    /**
     * Any value of 0 or below is stored as 1, keeping the threshold positive.
     */
    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity <= 0 ? 1 : sensitivity;
    }

    public void setDelayUpdate(int delayUpdateMs) {
        this.delayUpdate = delayUpdateMs <= 0 ? 1 : delayUpdateMs;
    }


    public LinearAccelerationController(Activity activity) {
        this.activity = activity;
    }

    /**
     * On a device without a linear acceleration sensor, getDefaultSensor returns null, which makes
     * registering and removing do nothing.
     */
    public void init() {
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
    }
    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        if (sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            long curTime = System.currentTimeMillis();

            // Skipped events change neither lastUpdate nor the stored axes, so the next accepted
            // event is measured against the last accepted one.
            if ((curTime - lastUpdate) > delayUpdate) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;

                // scaled change of the summed axes per millisecond
                float speed = Math.abs(x + y + z - last_x - last_y - last_z)/diffTime * 10000;
                // Example: the sum goes from 0.5 to -2.0 over 160 ms, giving 2.5/160*10000 =
                // 156.25, so nothing is sent. A swing of 20 over the same 160 ms gives 1250, which
                // passes the default 1100.
                if (speed > sensitivity) {
                    if (iLinearAccelerationCallback != null) {
                        JSONObject jo = new JSONObject();
                        // put rejects NaN and infinite numbers with JSONException, and the
                        // callback then receives an empty string.
                        try {
                            jo.put("x",last_x);
                            jo.put("y",last_y);
                            jo.put("z",last_z);
                            iLinearAccelerationCallback.onLinearAcceleration(jo.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            iLinearAccelerationCallback.onLinearAcceleration("");
                        }
                    }
                }
                // Updated after every accepted event, reported or not.
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }
    }
    /**
     * register the default sensor listener
     */
    public void registerSensorListener(int delay) {

        if(sensor != null) {
            switch (delay){
                case 0:
                    mSensorManager.registerListener(this, sensor,
                            SensorManager.SENSOR_DELAY_FASTEST);
                    mSensorManager.registerListener(this, sensor,
                            SensorManager.SENSOR_DELAY_FASTEST);
                    break;
                case 1:
                    mSensorManager.registerListener(this, sensor,
                            SensorManager.SENSOR_DELAY_GAME);
                    mSensorManager.registerListener(this, sensor,
                            SensorManager.SENSOR_DELAY_GAME);
                    break;
                case 2:
                    mSensorManager.registerListener(this, sensor,
                            SensorManager.SENSOR_DELAY_UI);
                    mSensorManager.registerListener(this, sensor,
                            SensorManager.SENSOR_DELAY_UI);
                    break;
                case 3:
                    mSensorManager.registerListener(this, sensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                    mSensorManager.registerListener(this, sensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                    break;
                default:
                    mSensorManager.registerListener(this, sensor,
                            SensorManager.SENSOR_DELAY_FASTEST);
                    mSensorManager.registerListener(this, sensor,
                            SensorManager.SENSOR_DELAY_FASTEST);
                    break;
            }
        }
    }

    public void removeSensorListener() {
        if(sensor != null) {
            mSensorManager.unregisterListener(this,sensor);
        }
    }

    public void setCallbackListener(ILinearAccelerationCallback linearAccelerationCallback) {
        this.iLinearAccelerationCallback = linearAccelerationCallback;
    }
}
