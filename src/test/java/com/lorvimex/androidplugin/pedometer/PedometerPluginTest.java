/*
 * Exercises PedometerPlugin, PedometerService, BootReceiver and the step log on Robolectric, with
 * step counter and step detector sensors declared on the application's sensor manager. Rows are
 * written straight to the database through DatabaseHandler before init. Day rows use the dayKey
 * format, and the "aup_totalstep" row holds the last total. Starting the service only records an
 * intent, which runStartedService builds and starts as the system would. step() sends a one-value
 * event and idles the main looper, so the service's updates reach the callback before the next
 * assertion.
 */
package com.lorvimex.androidplugin.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** PedometerPlugin, its fragment, PedometerService and the step log. */
@RunWith(RobolectricTestRunner.class)
public class PedometerPluginTest {
    private Application app;
    private ActivityController<Activity> activityController;
    private ShadowSensorManager sensors;
    private Sensor counter, detector;
    private final List<String> calls = new ArrayList<>();

    /**
     * Records every callback as a labelled string so both the values and the order of calls can be
     * asserted.
     */
    private final IPedometerCallback callback = new IPedometerCallback() {
        public void onStepCount(int totalStep) { calls.add("count " + totalStep); }
        public void onStepCountToday(int stepToday) { calls.add("today " + stepToday); }
        public void onStepDetect() { calls.add("detect"); }
        public void onLoadPrevStepCount(int prevTotalStep) { calls.add("loadPrev " + prevTotalStep); }
        public void onLoadTotalStepCount(int totalStep) { calls.add("loadTotal " + totalStep); }
        public void onLoadTotalStepToday(int stepToday) { calls.add("loadToday " + stepToday); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        sensors.addSensor(counter);
        sensors.addSensor(detector);
        activityController = Robolectric.buildActivity(Activity.class).setup();
    }

    private void init() {
        PedometerPlugin.init(activityController.get(), callback);
        idle();
    }

    /**
     * Runs everything posted to the main looper, including broadcast deliveries to the plug-in.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service from the intent that was recorded, as the system would. */
    private PedometerService runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(PedometerService.class, intent).create().startCommand(0, 1).get();
    }

    private PedometerService startService(int rate) {
        PedometerPlugin.startPedometerService(rate, "Walking", "Counting steps");
        return runStartedService();
    }

    /**
     * For the step counter the value is the running total since boot; for the detector a value of
     * 1 is one detected step.
     */
    private void step(Sensor sensor, float value) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {value}).build(), sensor);
        idle();
    }

    /** The step-log key of the day daysBack days before today. */
    private static String dayKey(int daysBack) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -daysBack);
        return dayKey(cal);
    }

    /**
     * Midnight of that day in the default time zone, in milliseconds, after "aup_steplog".
     * storedHistoryByDay finds these rows by day, so the plug-in looks days up under this same
     * key.
     */
    private static String dayKey(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return "aup_steplog" + cal.getTimeInMillis();
    }

    /**
     * Writes a row directly, bypassing the service, to set up stored history.
     */
    private void store(String key, int stepCount, int stepCountToday) {
        new DatabaseHandler(app).addSteplog(new StepLog(key, stepCount, stepCountToday));
    }

    @Test
    public void stepServiceRunsInForeground() {
        init();
        PedometerService service = startService(1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Walking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Counting steps", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(sensors.hasListener(service, counter) && sensors.hasListener(service, detector));

        step(counter, 100);
        assertEquals(100, PedometerPlugin.getTotalStep());

        PedometerPlugin.stopPedometerService();
        assertEquals(PedometerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.onDestroy();
        assertFalse(sensors.hasListener(service));
    }

    @Test
    public void liveStepUpdatesReachCallback() {
        init();
        startService(0);
        calls.clear();
        step(counter, 100);
        step(detector, 1);
        assertEquals(Arrays.asList("count 100", "today 100", "detect"), calls);

        activityController.pause().resume();
        calls.clear();
        step(counter, 101);
        assertEquals(Arrays.asList("count 101", "today 101"), calls);
        // The step broadcasts reach this app alone.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            assertEquals(app.getPackageName(), broadcast.getPackage());
        }
    }

    @Test
    public void storedHistoryByDay() {
        store(dayKey(0), 5600, 600);
        store(dayKey(1), 5000, 450);
        store(dayKey(3), 4200, 300);
        Calendar march15 = Calendar.getInstance();
        march15.set(2020, Calendar.MARCH, 15);
        store(dayKey(march15), 1000, 250);
        init();
        ShadowCloseGuard.reset();
        assertEquals(600, PedometerPlugin.getStepToday());
        assertEquals(450, PedometerPlugin.getStepYesterday());
        assertEquals(300, PedometerPlugin.getStepLastDay(3));
        assertEquals(0, PedometerPlugin.getStepLastDay(2));
        assertEquals(250, PedometerPlugin.getStepByDate(2, 15, 2020));
        assertEquals(0, PedometerPlugin.getStepByDate(3, 15, 2020));
        assertEquals(5600, PedometerPlugin.getTotalStep());
        assertEquals(600, PedometerPlugin.getTotalStepToday());
        assertEquals(5000, PedometerPlugin.getTotalStepYesterday());
        assertEquals(5000, PedometerPlugin.getPrevTotalStep());
        // Each lookup closes its cursor, whether a row was found or not.
        assertEquals(Arrays.asList(), ShadowCloseGuard.getErrors());
    }

    @Test
    public void loadStoredDataIntoCallback() {
        store(dayKey(1), 5000, 450);
        store("aup_totalstep", 5600, 0);
        store(dayKey(0), 5600, 600);
        init();
        List<String> loaded = Arrays.asList("loadPrev 5000", "loadTotal 5600", "loadToday 600");
        assertEquals(loaded, calls);
        calls.clear();
        PedometerPlugin.loadPrevTotalStep();
        PedometerPlugin.loadTotalStep();
        PedometerPlugin.loadTotalStepToday();
        assertEquals(loaded, calls);
    }

    @Test
    public void clearDataEmptiesStepLog() {
        store(dayKey(0), 5600, 600);
        store(dayKey(1), 5000, 450);
        store("aup_totalstep", 5600, 0);
        init();
        startService(2);
        PedometerPlugin.clearData();
        assertEquals(0, new DatabaseHandler(app).getSteplogsCount());
        assertFalse(app.getSharedPreferences("aup_pref_key", 0).contains("aup_sensortype"));
        assertEquals(0, PedometerPlugin.getStepToday());
        assertEquals(0, PedometerPlugin.getTotalStepYesterday());
        assertEquals(0, PedometerPlugin.getPrevTotalStep());
    }

    @Test
    public void counterResetAndRestartKeepTotals() {
        store(dayKey(1), 5000, 450);
        store(dayKey(0), 5300, 300);
        store("aup_totalstep", 5300, 0);
        init();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, shadowOf(app).peekNextStartedService().getIntExtra("hasboot", 0));
        PedometerService booted = runStartedService();
        step(counter, 0);
        step(counter, 20);
        assertEquals(5320, PedometerPlugin.getTotalStep());
        assertEquals(320, PedometerPlugin.getStepToday());

        PedometerPlugin.startPedometerService(0, "Walking", "Counting steps");
        booted.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        calls.clear();
        step(counter, 25);
        assertEquals(Arrays.asList("count 5325", "today 325"), calls);

        startService(2).onDestroy();
        PedometerService restarted = Robolectric.buildService(PedometerService.class).create().get();
        restarted.onStartCommand(null, 0, 2);
        assertEquals(2, (int) ReflectionHelpers.getField(restarted, "sensorType"));
        assertTrue(sensors.hasListener(restarted, counter));
    }

    @Test
    public void todayCountsFromYesterdaysTotalClampedAtZero() {
        store(dayKey(1), 5000, 450);
        init();
        startService(0);
        calls.clear();
        step(counter, 4000);
        step(counter, 5600);
        assertEquals(Arrays.asList("count 4000", "today 0", "count 5600", "today 600"), calls);
    }

    @Test
    public void todayCountsFromLastTotalWhenYesterdayHasNoRow() {
        store(dayKey(3), 5000, 200);
        store("aup_totalstep", 5000, 0);
        init();
        startService(0);
        calls.clear();
        step(counter, 5030);
        step(counter, 5050);
        assertEquals(Arrays.asList("count 5030", "today 30", "count 5050", "today 50"), calls);
    }

    @Test
    public void counterResetTakesOffsetsFromFirstReadingAboveZero() {
        store(dayKey(1), 5000, 450);
        store(dayKey(0), 5300, 300);
        store("aup_totalstep", 5300, 0);
        init();
        PedometerService started = startService(0);
        calls.clear();
        step(counter, 20);
        assertEquals(Arrays.asList("count 5320", "today 320"), calls);

        started.onDestroy();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedService();
        step(counter, 15);
        assertEquals(5335, PedometerPlugin.getTotalStep());
        assertEquals(335, PedometerPlugin.getStepToday());
    }
}
