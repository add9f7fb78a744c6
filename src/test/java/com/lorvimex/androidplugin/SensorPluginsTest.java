/*
 * Calls each sensor plug-in through its static entry points on a Robolectric activity, using
 * ShadowTriggerSensorManager to declare sensors, send events and fire significant motion. Rated
 * packs the entry points of the four rate-based plug-ins so shared scenarios can loop over them.
 * read() advances the clock before each event, so the gap between readings is exact, and the
 * expected speeds are worked from those gaps. Loops remove each plug-in's listener before starting
 * the next one. Tests that never call addSensors model a device without the sensors.
 */
package com.lorvimex.androidplugin;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_GRAVITY;
import static android.hardware.Sensor.TYPE_LINEAR_ACCELERATION;
import static android.hardware.Sensor.TYPE_ROTATION_VECTOR;
import static android.hardware.Sensor.TYPE_SIGNIFICANT_MOTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.lorvimex.androidplugin.gravity.GravityPlugin;
import com.lorvimex.androidplugin.linearacceleration.LinearAccelerationPlugin;
import com.lorvimex.androidplugin.pedometer.PedometerPlugin;
import com.lorvimex.androidplugin.rotationvector.RotationVectorPlugin;
import com.lorvimex.androidplugin.sensorutils.SensorUtilsPlugin;
import com.lorvimex.androidplugin.shake.IShakeCallback;
import com.lorvimex.androidplugin.shake.ShakePlugin;
import com.lorvimex.androidplugin.significantmotion.SignificantMotionPlugin;
import com.lorvimex.stubs.ShadowTriggerSensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** The sensor plug-ins, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class SensorPluginsTest {
    /**
     * The sensors addSensors declares; significant motion is among them so its one-shot listener
     * can register.
     */
    private static final int[] TYPES = {TYPE_ACCELEROMETER, TYPE_GRAVITY, TYPE_LINEAR_ACCELERATION,
            TYPE_ROTATION_VECTOR, TYPE_SIGNIFICANT_MOTION};

    private Activity activity;
    private ShadowTriggerSensorManager sensors;
    /**
     * Collects callbacks from the plug-ins that are not wrapped in Rated.
     */
    private final List<String> calls = new ArrayList<>();

    /** One of the four plug-ins that report a change of rate, as the engine calls it. */
    private static final class Rated {
        /**
         * The sensor type read() feeds to this plug-in.
         */
        final int type;
        /**
         * Calls the plug-in's init with a callback that appends each report to the given list.
         */
        final Consumer<List<String>> init;
        /**
         * register takes the rate, sensitivity the change threshold and delay the minimum gap in
         * milliseconds between readings.
         */
        final IntConsumer register, sensitivity, delay;
        final Runnable remove;

        Rated(int type, Consumer<List<String>> init, IntConsumer register, IntConsumer sensitivity,
              IntConsumer delay, Runnable remove) {
            this.type = type;
            this.init = init;
            this.register = register;
            this.sensitivity = sensitivity;
            this.delay = delay;
            this.remove = remove;
        }
    }

    private Rated shake, gravity, linear, rotation;

    /**
     * Each test gets a fresh activity and fresh Rated wrappers, whose init lambdas read the
     * activity field at call time.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = Shadow.extract(activity.getSystemService(Context.SENSOR_SERVICE));
        shake = new Rated(TYPE_ACCELEROMETER, out -> ShakePlugin.init(activity, new IShakeCallback() {
            public void onAccelerometer(String json) { out.add(json); }
            // Speed is rounded so reports compare as whole numbers, as in "shake 1 1500".
            public void onShake(int count, float speed) { out.add("shake " + count + " " + Math.round(speed)); }
        }), ShakePlugin::registerSensorListener, ShakePlugin::setSensitivity, ShakePlugin::setDelayUpdate,
                ShakePlugin::removeSensorListener);
        gravity = new Rated(TYPE_GRAVITY, out -> GravityPlugin.init(activity, out::add),
                GravityPlugin::registerSensorListener, GravityPlugin::setSensitivity,
                GravityPlugin::setDelayUpdate, GravityPlugin::removeSensorListener);
        linear = new Rated(TYPE_LINEAR_ACCELERATION, out -> LinearAccelerationPlugin.init(activity, out::add),
                LinearAccelerationPlugin::registerSensorListener, LinearAccelerationPlugin::setSensitivity,
                LinearAccelerationPlugin::setDelayUpdate, LinearAccelerationPlugin::removeSensorListener);
        rotation = new Rated(TYPE_ROTATION_VECTOR, out -> RotationVectorPlugin.init(activity, out::add),
                RotationVectorPlugin::registerSensorListener, RotationVectorPlugin::setSensitivity,
                RotationVectorPlugin::setDelayUpdate, RotationVectorPlugin::removeSensorListener);
    }

    private void addSensors() {
        for (int type : TYPES) sensors.addSensor(ShadowSensor.newInstance(type));
    }

    /**
     * Looked up through the manager so it returns the sensor addSensors declared, or null on a
     * device without it.
     */
    private Sensor sensor(int type) {
        return ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
    }

    /** A reading that arrives ms milliseconds after the one before. */
    private void read(int type, long ms, float x, float y, float z) {
        // The clock moves before the event is sent, so a plug-in that reads the clock on arrival
        // sees exactly ms since the previous reading.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor(type))
                .setValues(new float[] {x, y, z}).build(), sensor(type));
    }

    /**
     * Initialises before registering, the order the engine uses.
     */
    private List<String> start(Rated plugin, int rate) {
        List<String> out = new ArrayList<>();
        plugin.init.accept(out);
        plugin.register.accept(rate);
        return out;
    }

    @Test
    public void shakeCountsAndResets() {
        addSensors();
        List<String> out = start(shake, 7);
        ShakePlugin.setSensitivity(1100);
        ShakePlugin.setDelayUpdate(150);
        read(TYPE_ACCELEROMETER, 200, 0, 0, 9.5f);
        read(TYPE_ACCELEROMETER, 200, 10, 10, 19.5f);
        read(TYPE_ACCELEROMETER, 200, 0, 0, 9.5f);
        assertEquals(Arrays.asList("{\"x\":0,\"y\":0,\"z\":9.5}", "shake 1 1500",
                "{\"x\":10,\"y\":10,\"z\":19.5}", "shake 2 1500"), out);

        // After the reset the count starts again at 1. out.get(4) is the (0,0,9.5) JSON reported
        // with this shake, and the shake line is the sixth entry.
        ShakePlugin.resetShakeCount();
        read(TYPE_ACCELEROMETER, 200, 10, 10, 19.5f);
        assertEquals("shake 1 1500", out.get(5));

        ShakePlugin.removeSensorListener();
        read(TYPE_ACCELEROMETER, 200, 0, 0, 9.5f);
        assertEquals(6, out.size());
    }

    /** A reading changed enough is reported with the one before it; none after remove. */
    private void reportsFastChange(Rated plugin) {
        addSensors();
        List<String> out = start(plugin, 2);
        read(plugin.type, 200, 1, 2, 3);
        read(plugin.type, 200, 11, 12, 13);
        assertEquals(Arrays.asList("{\"x\":1,\"y\":2,\"z\":3}"), out);
        plugin.remove.run();
        read(plugin.type, 200, 1, 2, 3);
        assertEquals(1, out.size());
    }

    @Test
    public void gravityReportsFastChange() {
        reportsFastChange(gravity);
    }

    @Test
    public void linearAccelerationReportsFastChange() {
        reportsFastChange(linear);
    }

    @Test
    public void rotationVectorReportsFastChange() {
        reportsFastChange(rotation);
    }

    @Test
    public void significantMotionFiresOncePerRequest() {
        addSensors();
        SignificantMotionPlugin.init(activity, () -> calls.add("motion"));
        SignificantMotionPlugin.registerSensorListener();
        assertEquals(1, sensors.trigger(sensor(TYPE_SIGNIFICANT_MOTION)));
        assertEquals(0, sensors.trigger(sensor(TYPE_SIGNIFICANT_MOTION)));
        assertEquals(Arrays.asList("motion"), calls);

        // A request cancelled by removeSensorListener leaves nothing to fire, so the callback list
        // still holds one entry.
        SignificantMotionPlugin.registerSensorListener();
        SignificantMotionPlugin.removeSensorListener();
        assertEquals(0, sensors.trigger(sensor(TYPE_SIGNIFICANT_MOTION)));
        assertEquals(1, calls.size());
    }

    @Test
    public void sensorFeatureChecks() {
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, false);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR, false);
        SensorUtilsPlugin.init(activity);
        assertTrue(SensorUtilsPlugin.hasAccelerometer());
        assertFalse(SensorUtilsPlugin.hasGyroscope());
        assertTrue(SensorUtilsPlugin.hasStepCounter());
        assertFalse(SensorUtilsPlugin.hasStepDetector());
    }

    @Test
    public void debugToastsFollowSetDebug() {
        addSensors();
        for (Rated plugin : Arrays.asList(shake, gravity, linear, rotation)) start(plugin, 0);
        SignificantMotionPlugin.init(activity, () -> { });
        SensorUtilsPlugin.init(activity);
        // A null callback is passed; getStepToday below still runs with it.
        PedometerPlugin.init(activity, null);
        List<Runnable> debugOn = Arrays.asList(() -> ShakePlugin.SetDebug(4), () -> GravityPlugin.SetDebug(4),
                () -> LinearAccelerationPlugin.SetDebug(4), () -> RotationVectorPlugin.SetDebug(4),
                () -> SignificantMotionPlugin.SetDebug(4), () -> SensorUtilsPlugin.SetDebug(4),
                () -> PedometerPlugin.SetDebug(4));
        List<Runnable> debugOff = Arrays.asList(() -> ShakePlugin.SetDebug(0), () -> GravityPlugin.SetDebug(0),
                () -> LinearAccelerationPlugin.SetDebug(0), () -> RotationVectorPlugin.SetDebug(0),
                () -> SignificantMotionPlugin.SetDebug(0), () -> SensorUtilsPlugin.SetDebug(0),
                () -> PedometerPlugin.SetDebug(0));
        List<Runnable> aCall = Arrays.asList(ShakePlugin::resetShakeCount, () -> GravityPlugin.setSensitivity(5),
                () -> LinearAccelerationPlugin.setSensitivity(5), () -> RotationVectorPlugin.setSensitivity(5),
                SignificantMotionPlugin::registerSensorListener, SensorUtilsPlugin::hasGyroscope,
                PedometerPlugin::getStepToday);
        for (int i = 0; i < aCall.size(); i++) {
            // Reset so the toast count for each plug-in starts at zero.
            ShadowToast.reset();
            debugOn.get(i).run();
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("enable debug 4"));
            aCall.get(i).run();
            assertEquals(2, ShadowToast.shownToastCount());
            debugOff.get(i).run();
            aCall.get(i).run();
            assertEquals("plugin " + i, 2, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void thresholdAndThrottle() {
        addSensors();
        for (Rated plugin : Arrays.asList(shake, gravity, linear, rotation)) {
            List<String> out = start(plugin, 0);
            plugin.sensitivity.accept(1100);
            plugin.delay.accept(150);
            read(plugin.type, 200, 0, 0, 0);
            read(plugin.type, 150, 50, 50, 50);  // not over delayUpdate: dropped
            read(plugin.type, 50, 0, 0, 20);     // 20 in 200 ms: 1000, under 1100
            read(plugin.type, 200, 0, 0, 45);    // 25 in 200 ms: 1250
            assertEquals("type " + plugin.type, "{\"x\":0,\"y\":0,\"z\":20}", out.get(0));
            assertEquals(plugin.type == TYPE_ACCELEROMETER ? 2 : 1, out.size());
            plugin.remove.run();
        }
    }

    @Test
    public void valuesBelowOneStoredAsOne() {
        addSensors();
        for (Rated plugin : Arrays.asList(shake, gravity, linear, rotation)) {
            List<String> out = start(plugin, 0);
            plugin.sensitivity.accept(-5);
            plugin.delay.accept(-5);
            read(plugin.type, 200, 0, 0, 0);
            read(plugin.type, 2, 0, 0, 0);       // no change: 0 is not over 1
            read(plugin.type, 1, 9, 9, 9);       // 1 ms is not over 1: dropped
            read(plugin.type, 1, 0, 0, 0.01f);   // any change over 2 ms counts
            assertEquals("type " + plugin.type, "{\"x\":0,\"y\":0,\"z\":0}", out.get(0));
            assertEquals(plugin.type == TYPE_ACCELEROMETER ? 2 : 1, out.size());
            plugin.remove.run();
        }
    }

    @Test
    public void deviceWithoutTheSensors() {
        for (Rated plugin : Arrays.asList(shake, gravity, linear, rotation)) {
            start(plugin, 0);
            plugin.remove.run();
        }
        SignificantMotionPlugin.init(activity, () -> calls.add("motion"));
        SignificantMotionPlugin.registerSensorListener();
        SignificantMotionPlugin.removeSensorListener();
        assertTrue(sensors.getListeners().isEmpty());
        SensorUtilsPlugin.init(activity);
        assertFalse(SensorUtilsPlugin.hasAccelerometer());
    }
}
