package com.lorvimex.stubs;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's trigger sensors (significant motion), which Robolectric's
 * SensorManager shadow lacks. requestTriggerSensor arms a listener for one event; trigger(sensor)
 * is the device noticing that motion: every listener armed for the sensor gets one TriggerEvent
 * and is disarmed, as with a real one-shot sensor. Named under shadows= in robolectric.properties.
 */
@Implements(SensorManager.class)
public class ShadowTriggerSensorManager extends ShadowSensorManager {
    private final Map<TriggerEventListener, Sensor> armed = new LinkedHashMap<>();

    @Implementation
    protected boolean requestTriggerSensor(TriggerEventListener listener, Sensor sensor) {
        armed.put(listener, sensor);
        return true;
    }

    @Implementation
    protected boolean cancelTriggerSensor(TriggerEventListener listener, Sensor sensor) {
        return armed.remove(listener, sensor);
    }

    /** Fires one TriggerEvent to each listener armed for the sensor; returns how many were fired. */
    public int trigger(Sensor sensor) {
        List<TriggerEventListener> fired = new ArrayList<>();
        for (Map.Entry<TriggerEventListener, Sensor> entry : armed.entrySet()) {
            if (entry.getValue() == sensor) fired.add(entry.getKey());
        }
        for (TriggerEventListener listener : fired) {
            armed.remove(listener);
            TriggerEvent event = ReflectionHelpers.callConstructor(TriggerEvent.class,
                    ClassParameter.from(int.class, 1));
            event.sensor = sensor;
            event.timestamp = SystemClock.elapsedRealtimeNanos();
            listener.onTrigger(event);
        }
        return fired.size();
    }
}
