/*
 * Drives every plug-in inside a Robolectric Android environment and prints each callback, so one
 * readings file shows the whole call sequence. A first pass over the file declares each named
 * sensor on the ShadowTriggerSensorManager and sets the matching package features, before any
 * plug-in is initialised. The plug-ins are then initialised with printing callbacks and
 * registered, and the step service is built from the intent the plug-in recorded. A second pass
 * replays each reading with a fixed clock step and a main-looper idle. Feature checks and stored
 * step queries are printed last, and the service is stopped.
 */
package com.lorvimex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.lorvimex.androidplugin.gravity.GravityPlugin;
import com.lorvimex.androidplugin.linearacceleration.LinearAccelerationPlugin;
import com.lorvimex.androidplugin.pedometer.IPedometerCallback;
import com.lorvimex.androidplugin.pedometer.PedometerPlugin;
import com.lorvimex.androidplugin.pedometer.PedometerService;
import com.lorvimex.androidplugin.rotationvector.RotationVectorPlugin;
import com.lorvimex.androidplugin.sensorutils.SensorUtilsPlugin;
import com.lorvimex.androidplugin.shake.IShakeCallback;
import com.lorvimex.androidplugin.shake.ShakePlugin;
import com.lorvimex.androidplugin.significantmotion.SignificantMotionPlugin;
import com.lorvimex.stubs.ShadowTriggerSensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the game engine's part, which can't run here: builds an activity, inits every plug-in with
 * callbacks that print each call, registers every listener, starts the step service, feeds the
 * readings file (-Dreadings, lines "<sensor> <values...>") and prints the feature checks and the
 * stored step counts. Run: mvn -q test -Dtest=EngineExample -Dreadings=example/readings.txt
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    /**
     * Maps a line's first word to a sensor type. Both passes skip a line whose first word is not a
     * key, so blank lines and unknown names are ignored. A blank line trims to "", and splitting
     * that gives [""].
     */
    private static final Map<String, Integer> SENSORS = new HashMap<>();
    /**
     * Only these four names turn a package feature on. Lines for gravity, rotation vector and the
     * like add a sensor but set no feature, so the has* checks printed at the end depend on which
     * names appear in the file.
     */
    private static final Map<String, String> FEATURES = new HashMap<>();

    static {
        SENSORS.put("accelerometer", Sensor.TYPE_ACCELEROMETER);
        SENSORS.put("gravity", Sensor.TYPE_GRAVITY);
        SENSORS.put("linear_acceleration", Sensor.TYPE_LINEAR_ACCELERATION);
        SENSORS.put("rotation_vector", Sensor.TYPE_ROTATION_VECTOR);
        SENSORS.put("significant_motion", Sensor.TYPE_SIGNIFICANT_MOTION);
        SENSORS.put("step_counter", Sensor.TYPE_STEP_COUNTER);
        SENSORS.put("step_detector", Sensor.TYPE_STEP_DETECTOR);
        SENSORS.put("gyroscope", Sensor.TYPE_GYROSCOPE);
        FEATURES.put("accelerometer", PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        FEATURES.put("gyroscope", PackageManager.FEATURE_SENSOR_GYROSCOPE);
        FEATURES.put("step_counter", PackageManager.FEATURE_SENSOR_STEP_COUNTER);
        FEATURES.put("step_detector", PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
    }

    /**
     * Marked as a test only so the Robolectric runner supplies the Android classes; it asserts
     * nothing and all output goes to standard out.
     */
    @Test
    public void run() throws Exception {
        // The path is resolved from the working directory; a missing file throws and ends the run
        // before anything is set up.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("readings", "example/readings.txt")));
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The cast assumes ShadowTriggerSensorManager is the shadow in use for SensorManager;
        // trigger() below exists only on that type.
        ShadowTriggerSensorManager device = Shadow.extract(sensorManager);
        // The null check adds each sensor only once even when its name heads many lines, so
        // getDefaultSensor keeps returning that single instance in the second pass.
        for (String line : lines) {
            String name = line.trim().split("\\s+")[0];
            if (SENSORS.containsKey(name) && sensorManager.getDefaultSensor(SENSORS.get(name)) == null) {
                device.addSensor(ShadowSensor.newInstance(SENSORS.get(name)));
            }
            // Setting a feature true again for a repeated name changes nothing.
            if (FEATURES.containsKey(name)) shadowOf(app.getPackageManager()).setSystemFeature(FEATURES.get(name), true);
        }

        ShakePlugin.init(activity, new IShakeCallback() {
            public void onAccelerometer(String json) { System.out.println("onAccelerometer(" + json + ")"); }
            public void onShake(int count, float speed) { System.out.println("onShake(" + count + ", " + speed + ")"); }
        });
        GravityPlugin.init(activity, json -> System.out.println("onGravity(" + json + ")"));
        LinearAccelerationPlugin.init(activity, json -> System.out.println("onLinearAcceleration(" + json + ")"));
        RotationVectorPlugin.init(activity, json -> System.out.println("onRotationVector(" + json + ")"));
        // Re-registering inside the callback re-arms significant motion. SensorPluginsTest shows a
        // second trigger fires nothing without a new request, so without this only the first
        // significant_motion line would print.
        SignificantMotionPlugin.init(activity, () -> {
            System.out.println("onSignificantMotion()");
            SignificantMotionPlugin.registerSensorListener();
        });
        SensorUtilsPlugin.init(activity);
        PedometerPlugin.init(activity, new IPedometerCallback() {
            public void onStepCount(int totalStep) { System.out.println("onStepCount(" + totalStep + ")"); }
            public void onStepCountToday(int stepToday) { System.out.println("onStepCountToday(" + stepToday + ")"); }
            public void onStepDetect() { System.out.println("onStepDetect()"); }
            public void onLoadPrevStepCount(int prev) { System.out.println("onLoadPrevStepCount(" + prev + ")"); }
            public void onLoadTotalStepCount(int total) { System.out.println("onLoadTotalStepCount(" + total + ")"); }
            public void onLoadTotalStepToday(int today) { System.out.println("onLoadTotalStepToday(" + today + ")"); }
        });
        // Runs whatever the inits posted to the main looper, so those calls print before any
        // listener is registered or reading is sent.
        shadowOf(Looper.getMainLooper()).idle();
        ShakePlugin.registerSensorListener(0);
        GravityPlugin.registerSensorListener(0);
        LinearAccelerationPlugin.registerSensorListener(0);
        RotationVectorPlugin.registerSensorListener(0);
        SignificantMotionPlugin.registerSensorListener();
        // Under Robolectric this only records the start intent; nothing runs until the service is
        // built from that intent below.
        PedometerPlugin.startPedometerService(0, "Pedometer", "Counting your steps");
        Intent started = shadowOf(app).getNextStartedService();
        // Builds the service from the recorded intent and runs onCreate and onStartCommand with
        // flags 0 and start id 1, as the system would.
        ServiceController<PedometerService> service =
                Robolectric.buildService(PedometerService.class, started).create().startCommand(0, 1);

        // Second pass: only lines whose first word is in SENSORS are replayed, echoed with "> " so
        // each burst of callback output follows its reading.
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            if (!SENSORS.containsKey(words[0])) continue;
            System.out.println("> " + line.trim());
            // Every reading arrives 200 ms after the previous one, so time-based throttling in the
            // plug-ins sees an even spacing.
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            // Cannot be null here, because the first pass declared every sensor named in SENSORS;
            // getType() would otherwise throw.
            Sensor sensor = sensorManager.getDefaultSensor(SENSORS.get(words[0]));
            // Significant motion is a one-shot trigger sensor, so it is fired through trigger()
            // and any numbers after its name are ignored.
            if (sensor.getType() == Sensor.TYPE_SIGNIFICANT_MOTION) {
                device.trigger(sensor);
            } else {
                // The values are every word after the name, so "accelerometer 0 0 9.5" gives {0,
                // 0, 9.5}. A word that is not a number throws NumberFormatException and ends the
                // run.
                float[] values = new float[words.length - 1];
                for (int i = 1; i < words.length; i++) values[i - 1] = Float.parseFloat(words[i]);
                device.sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
            }
            // Delivers what the event posted, such as the service's step broadcasts, before the
            // next reading, so the output stays in reading order.
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("hasAccelerometer: " + SensorUtilsPlugin.hasAccelerometer());
        System.out.println("hasGyroscope: " + SensorUtilsPlugin.hasGyroscope());
        System.out.println("hasStepCounter: " + SensorUtilsPlugin.hasStepCounter());
        System.out.println("hasStepDetector: " + SensorUtilsPlugin.hasStepDetector());
        System.out.println("getStepToday: " + PedometerPlugin.getStepToday());
        System.out.println("getStepYesterday: " + PedometerPlugin.getStepYesterday());
        System.out.println("getStepLastDay(0): " + PedometerPlugin.getStepLastDay(0));
        // Calendar.MONTH is zero-based and is passed unchanged; PedometerPluginTest reads March 15
        // with getStepByDate(2, 15, 2020).
        Calendar today = Calendar.getInstance();
        System.out.println("getStepByDate(today): " + PedometerPlugin.getStepByDate(
                today.get(Calendar.MONTH), today.get(Calendar.DATE), today.get(Calendar.YEAR)));
        System.out.println("getTotalStep: " + PedometerPlugin.getTotalStep());
        System.out.println("getTotalStepToday: " + PedometerPlugin.getTotalStepToday());
        System.out.println("getTotalStepYesterday: " + PedometerPlugin.getTotalStepYesterday());
        System.out.println("getPrevTotalStep: " + PedometerPlugin.getPrevTotalStep());
        PedometerPlugin.stopPedometerService();
        // Destroy runs only if the stop was recorded; getNextStoppedService returns null when no
        // stop intent was sent.
        if (shadowOf(app).getNextStoppedService() != null) service.destroy();
        System.out.println("step service stopped");
    }
}
