/*
 * Watches the device's rotation vector sensor and reports sudden motion to a callback. Events are
 * thinned to at most one accepted sample per delayUpdate milliseconds. For each accepted sample, a
 * speed value is worked out from how much x+y+z changed since the previous accepted sample. When
 * that speed exceeds sensitivity, the previous sample goes to the callback as a JSON string. init
 * must run before registerSensorListener, because it sets the manager and sensor; while the sensor
 * is null, register and remove do nothing.
 */
package com.lorvimex.androidplugin.rotationvector;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RotationVectorController implements SensorEventListener {
    private static String                                   _tag         = RotationVectorController.class.getSimpleName();
    private Activity                                        activity;
    /**
     * Wall-clock time in milliseconds of the last accepted sample. It starts at 0, so the first
     * event always passes the throttle, and its huge deltaTime makes that first speed near zero.
     */
    private long                                           lastUpdate        = 0;
    private float                                          last_x;
    private float                                          last_y;
    private float                                          last_z;
    /**
     * Threshold the computed speed must strictly exceed before the callback fires; the setter
     * keeps it at 1 or more.
     */
    private int                                            sensitivity       = 1100;
    /**
     * Minimum gap in milliseconds between accepted samples; the gap must be strictly greater than
     * this.
     */
    private int                                            delayUpdate       = 150;
    private Sensor                                         sensor;
    private SensorManager                                  mSensorManager;
    private IRotationVectorCallback                        irotationVectorCallback;

    public RotationVectorController(Activity in_activity){
        activity = in_activity;
    }
    public void init() {
        mSensorManager = (SensorManager) this.activity.getSystemService(Context.SENSOR_SERVICE);
        sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor mySensor = event.sensor;

        if(mySensor.getType() == Sensor.TYPE_ROTATION_VECTOR){
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            //calc x,y,z val
            long curTime = System.currentTimeMillis();

            // Events arriving too soon are dropped entirely and leave last_x/y/z untouched. With a
            // delay of 150, an event 100 ms after the last accepted one is ignored.
            if((curTime - lastUpdate) > delayUpdate){
                long deltaTime = curTime - lastUpdate;
                lastUpdate = curTime;

                // Only the net change of the summed axes counts, so x rising 0.2 while y falls 0.2
                // gives 0. A change of 0.5 over 200 ms gives 0.5/200*10000 = 25. The float
                // numerator keeps the division in floating point, and deltaTime is at least 2
                // here, so it is never zero.
                float speed  = Math.abs(x + y + z - last_x - last_y - last_z)/deltaTime*10000;

                if(speed > sensitivity){

                    if(irotationVectorCallback != null){
                        //Temp pass last pos, on JSObject
                        JSONObject data = new JSONObject();
                        try {
                            // The JSON carries the previous accepted sample, not the current x, y,
                            // z.
                            data.put("x", last_x);
                            data.put("y", last_y);
                            data.put("z", last_z);

                            irotationVectorCallback.onRotationVector(data.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // If building the JSON fails, the callback still fires, with an empty
                            // string.
                            irotationVectorCallback.onRotationVector("");
                        }
                    }
                }

                // Every accepted sample becomes the new baseline, whether or not the callback
                // fired.
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }
    }

    /**
     * Register listener for the rotation vector sensor
     */
    public void registerSensorListener(int delay){
        if(sensor != null){
            // Maps 0 to fastest, 1 to game, 2 to UI and 3 to normal rate; any other value means
            // fastest.
            switch(delay){
                case 0:
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                    break;
                case 1:
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                    break;
                case 2:
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
                    break;
                case 3:
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                    break;
                default:
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                    break;
            }
        }
    }

    /**
     *  Unregister listener for the rotation vector sensor
     */
    public void removeSensorListener(){
        if(sensor != null) {
            mSensorManager.unregisterListener(this, this.sensor);
        }
    }

    public void setCallbackListener(IRotationVectorCallback inrotationVectorCallback){
        irotationVectorCallback = inrotationVectorCallback;
    }

    public void setDelayUpdate(int delay){
        // Non-positive delays become 1, so both -5 and 0 store 1.
        if(delay <= 0){
            delay = 1;
        }
        this.delayUpdate = delay;
    }

    public void setSensitivity(int sensitivity) {
        // Non-positive sensitivities become 1, so any accepted sample with a speed above 1 fires.
        if(sensitivity <= 0){
            sensitivity = 1;
        }
        this.sensitivity = sensitivity;
    }
}
