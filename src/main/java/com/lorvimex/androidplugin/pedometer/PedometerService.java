/*
 * Runs as a started Android service that listens to the step counter and step detector sensors. It
 * turns raw counter readings into a running total and a per-day count, stores them through
 * DatabaseHandler, and broadcasts them only within the app's own package. onStartCommand picks the
 * sampling rate and boot mode and registers the listener; onSensorChanged then does all the
 * bookkeeping. State shared between calls lives in database rows keyed by fixed strings or by
 * "aup_steplog" plus local-midnight millis, and the reset flag stored there decides which of two
 * counting paths a reading takes.
 */
package com.lorvimex.androidplugin.pedometer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class PedometerService extends Service implements SensorEventListener {


    private static final String DEBUG_TAG = "PedometerService";

    public SensorManager mSensorManager;
    public Sensor mStepCounterSensor;
    public Sensor mStepDetectorSensor;

    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    private DatabaseHandler db;

    private static final DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static final DateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * Rate code from 0 to 3 passed to registerSensorListener; it is saved under "aup_sensortype"
     * so that a restart without an intent can reuse it.
     */
    private int sensorType = 0;

    /**
     * Set to 1 while the current start came with the "hasboot" extra; readings are then saved but
     * not broadcast.
     */
    private int hasBoot = 0;

    /**
     * Last intent given to onStartCommand; when it is null, the step-counter broadcast is also
     * skipped.
     */
    private Intent currentIntent;

    /**
     * Set when the reset path first saves its offsets; nothing in this class sets it back to
     * false.
     */
    private boolean hasAddedExtraStep = false;

    private SharedPref pref;
    private NotificationUtils mNotificationUtils;
    /**
     * These defaults are replaced in onCreate by the saved strings, which are null when nothing
     * was saved under those keys.
     */
    private String serviceNotificationName = "AUP-PedometerService";
    private String serviceNotificationBodyText = "pedomter service running";

    private void initDatabase()
    {
        db = new DatabaseHandler(this);
    }

    /**
     * Falls back to 0, the fastest rate, when no type was ever saved.
     */
    private void loadSensorType()
    {

        if(sharedPref == null)
        {
            sharedPref = this.getSharedPreferences("aup_pref_key",Context.MODE_PRIVATE);
        }

        sensorType = sharedPref.getInt("aup_sensortype",0);
    }

    /**
     * Keeps the reset flag in the stepCount of the "aup_has_reset" row and creates the row on
     * first use; this class only ever passes 1.
     */
    private void saveHasReset(int hasReset)
    {


        StepLog steplog = db.getSteplogByDate("aup_has_reset");

        if(steplog != null)
        {
            steplog.setStepCount(hasReset);
            db.updateSteplog(steplog);
        }else{

            db.addSteplog(new StepLog("aup_has_reset",hasReset,0));

        }

    }

    /**
     * Stores the carried-over day count in the stepCountToday field of its row; the reset path
     * adds it to every raw reading.
     */
    private void saveLastStep(int lastStep)
    {
        StepLog steplog = db.getSteplogByDate("aup_last_today_step");

        if(steplog != null)
        {
            steplog.setStepCountToday(lastStep);
            db.updateSteplog(steplog);
        }else{

            db.addSteplog(new StepLog("aup_last_today_step",0,lastStep));

        }

    }

    /**
     * Stores yesterday's total as the second reset-path offset, in stepCount.
     */
    private void saveLastTotalStep(int lastTotalStep)
    {
        StepLog steplog = db.getSteplogByDate("aup_boot_last_total_step");

        if(steplog != null)
        {
            steplog.setStepCount(lastTotalStep);
            db.updateSteplog(steplog);
        }else{

            db.addSteplog(new StepLog("aup_boot_last_total_step",lastTotalStep,0));

        }
    }

    /**
     * commit writes synchronously, so the type is on disk before the listener is registered.
     */
    private void saveSensorType(int sensor_type)
    {
        if(sharedPref == null)
        {
            sharedPref = this.getSharedPreferences("aup_pref_key",Context.MODE_PRIVATE);
        }

        editor = sharedPref.edit();
        editor.putInt("aup_sensortype",sensor_type);
        editor.commit();
    }

    /**
     * Overwrites the single row that holds the last processed total; loadTotalStep reads it back
     * and gives 0 when the row is absent.
     */
    private void saveTotalStep(int totalStep)
    {

        StepLog steplog = db.getSteplogByDate("aup_totalstep");

        if(steplog != null)
        {
            steplog.setStepCount(totalStep);
            db.updateSteplog(steplog);
        }else{

            db.addSteplog(new StepLog("aup_totalstep",totalStep,0));

        }

    }


    /**
     * Returns 0 when the row was never written, so the offset then adds nothing.
     */
    public int getLastStep()
    {

        int result = 0;

        StepLog steplog = db.getSteplogByDate("aup_last_today_step");

        if(steplog != null)
        {
            result = steplog.getStepCountToday();
        }

       return result;
    }


    public int getLastTotalStep()
    {

        int result = 0;

        StepLog steplog = db.getSteplogByDate("aup_boot_last_total_step");

        if(steplog != null)
        {
            result = steplog.getStepCount();
        }

        return result;

    }

    /**
     * Builds the row key from midnight today in the default time zone, so every reading on one
     * local day maps to the row that saveStepsForToday writes. Returns 0 when db is not set up or
     * the row is missing.
     */
    public int getStepToday()
    {

        java.util.Calendar cal = java.util.Calendar.getInstance(TimeZone.getDefault());
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long currentTime = cal.getTimeInMillis();

        StepLog steplog = null;

        if(db!= null)
        {

            steplog = db.getSteplogByDate("aup_steplog" + Long.toString(currentTime));

        }

        int result = 0;

        if(steplog != null )
        {
            result = steplog.getStepCountToday();
        }

        return result;
    }


    /**
     * Uses the same key scheme as getStepToday, with the date moved back one day before it is cut
     * to midnight.
     */
    public int getStepYesterday()
    {

        java.util.Calendar cal = java.util.Calendar.getInstance(TimeZone.getDefault());
        cal.add(java.util.Calendar.DATE,-1);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long currentTime = cal.getTimeInMillis();

        StepLog steplog = null;

        if(db!= null)
        {

            steplog = db.getSteplogByDate("aup_steplog" + Long.toString(currentTime));

        }

        int result = 0;

        if(steplog != null)
        {
            result = steplog.getStepCountToday();
        }

        return result;
    }


    /**
     * Reads yesterday's stepCount, which is the running total saved on that day, not its day
     * count; onSensorChanged subtracts this from today's total.
     */
    public int getTotalStepYesterday()
    {

        java.util.Calendar cal = java.util.Calendar.getInstance(TimeZone.getDefault());
        cal.add(java.util.Calendar.DATE,-1);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long currentTime = cal.getTimeInMillis();

        StepLog steplog = null;

        if(db!= null)
        {

            steplog = db.getSteplogByDate("aup_steplog" + Long.toString(currentTime));

        }

        int result = 0;

        if(steplog != null)
        {
            result = steplog.getStepCount();
        }

        return result;

    }

    /**
     * Gives 0 until saveHasReset has run; a value of 1 sends onSensorChanged down the offset path.
     */
    public int loadHasReset()
    {

        StepLog steplog = db.getSteplogByDate("aup_has_reset");

        int result = 0;

        if(steplog != null)
        {
            result = steplog.getStepCount();
        }

        return result;
    }

    public int loadTotalStep()
    {

        StepLog steplog = db.getSteplogByDate("aup_totalstep");

        int result = 0;

        if(steplog != null)
        {
            result = steplog.getStepCount();
        }
        return result;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On API 26 and later the service goes to the foreground at once with notification id 101.
     * getDefaultSensor can return null on devices that lack these sensors.
     */
    @Override
    public void onCreate() {
        pref = new SharedPref(this);
        serviceNotificationName = pref.getSaveString("aup_service_name");
        serviceNotificationBodyText = pref.getSaveString("aup_service_body_text");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationUtils = new NotificationUtils(this);
            startForeground(101, mNotificationUtils.getAndroidChannelNotification(serviceNotificationName, serviceNotificationBodyText).build());
        }
        // The database must exist before any sensor event, because the save and load helpers use
        // db without a null check.
        initDatabase();
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if(mSensorManager != null)
        {
            mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            mStepDetectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        removeSensorListener();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {


        Sensor sensor = event.sensor;

        if(sensor.getType() == Sensor.TYPE_STEP_COUNTER)
        {

            if(event.values.length > 0)
            {

                // The counter's float value is cast to int.
                int totalStep = (int)event.values[0];

                // The total saved by the previous reading, read once for the checks below.
                int lastTotalStep = loadTotalStep();

                // A counter below the saved total means the sensor was reset (e.g. reboot)
                boolean counterReset = false;
                if (totalStep < lastTotalStep && loadHasReset() == 0) {
                    saveHasReset(1);
                    counterReset = true;
                }


                // Read before any write below, so both paths subtract the same yesterday total.
                int totalStepYesterday = getTotalStepYesterday();

                int stepsToday = 0;

                // Reset path example: yesterday's total is 5000 and 1200 steps are already logged
                // today, then a reboot gives a reading of 0. The offsets become 1200 and 5000, the
                // total becomes 0+5000+1200 = 6200, and today becomes 6200-5000 = 1200. A later
                // reading of 30 gives 6230 and 1230.
                if(loadHasReset() == 1)
                {

                    // On the first reading after a reset (a zero reading, the first one of a boot
                    // start or the one that showed the reset), today's count and yesterday's total
                    // are saved as offsets. This happens at most once per service instance.
                    if((totalStep == 0 || hasBoot == 1 || counterReset) && hasAddedExtraStep == false)
                    {

                        hasAddedExtraStep = true;
                        saveLastStep(getStepToday());
                        saveLastTotalStep(getTotalStepYesterday());

                    }

                    // The raw counter restarted from zero, so the saved offsets rebuild a total
                    // that continues from before the reset.
                    int actualTotalStep = totalStep + getLastTotalStep() + getLastStep();

                    saveTotalStep(actualTotalStep);

                    totalStep = actualTotalStep;

                    // With no total for yesterday, the whole rebuilt total counts as today's
                    // steps.
                    if(totalStepYesterday > 0)
                    {

                        stepsToday = totalStep - totalStepYesterday;

                    }else{

                        stepsToday = totalStep;
                    }

                    // A negative difference is stored as 0.
                    if (stepsToday < 0) {
                        stepsToday = 0;
                    }

                    saveStepsForToday(totalStep,stepsToday);


                }else{



                    // Without a reset, the raw counter is used directly as the total.
                    saveTotalStep(totalStep);

                    if(totalStepYesterday > 0)
                    {

                        // Example: a total of 8000 for yesterday and a reading of 8350 give 350
                        // steps today.
                        stepsToday = totalStep - totalStepYesterday;

                    }else{

                        // With no total for yesterday, today's count grows by the rise since the
                        // last reading.
                        stepsToday = getStepToday() + totalStep - lastTotalStep;
                    }

                    if (stepsToday < 0) {
                        stepsToday = 0;
                    }

                    // getStepToday above was read before this call overwrites the day row. For
                    // example, a stored 100, a last total of 2000 and a reading of 2010 give 110.
                    saveStepsForToday(totalStep,stepsToday);

                    // Also kept as the day-count offset, so the reset path can later add it to a
                    // counter that has restarted.
                    saveLastStep(stepsToday);


                }




                // Boot starts and sticky restarts save readings but send nothing; setPackage keeps
                // the broadcast within this app.
                if (currentIntent != null && hasBoot == 0) {


                    Intent intent = new Intent("com.lorvimex.androidsensor.pedometer.step.counter");
                    Bundle bundle = new Bundle();
                    bundle.putInt("totalstep", totalStep);
                    bundle.putInt("steptoday", stepsToday);
                    intent.putExtras(bundle);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);

                }

            }


        } else if(sensor.getType() == Sensor.TYPE_STEP_DETECTOR)
        {

            // Each detector event sends one broadcast with no extras.
            Intent intent = new Intent("com.lorvimex.androidsensor.pedometer.step.detector");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * START_STICKY lets the system restart the service with a null intent; that branch reloads the
     * saved rate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        currentIntent = intent;
        if (currentIntent != null) {
            try {
                Bundle extras = currentIntent.getExtras();
                // Read on every start, so a start without it after a boot start is not taken for one.
                this.hasBoot = extras.getInt("hasboot");

                // A boot start marks the counter as reset and uses the fastest rate without saving
                // the type.
                if (this.hasBoot == 1)
                {
                    saveHasReset(1);
                    sensorType = 0;
                    registerSensorListener(0);
                } else
                {

                    hasBoot = 0;
                    sensorType = extras.getInt("sensorType");
                    saveSensorType(sensorType);
                    registerSensorListener(this.sensorType);

                }
            } catch (Exception ex)
            {


            }
        } else
        {

            // On a sticky restart there are no extras, so the rate comes from SharedPreferences.
            hasBoot = 0;
            loadSensorType();
            registerSensorListener(this.sensorType);
        }



        return START_STICKY;
    }

    /**
     * Creates or updates today's row under the same midnight key that getStepToday uses. It stores
     * the running total in stepCount and the day count in stepCountToday; the key changes each
     * local day, so each new day starts a new row.
     */
    public void saveStepsForToday(int totalStep,int stepToday)
    {

        Calendar cal = java.util.Calendar.getInstance(TimeZone.getDefault());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long currentTime = cal.getTimeInMillis();


        StepLog steplog = null;

        if(db!= null)
        {

            steplog = db.getSteplogByDate("aup_steplog" + Long.toString(currentTime));

        }

        if(steplog != null)
        {
            steplog.setStepCount(totalStep);
            steplog.setStepCountToday(stepToday);
            db.updateSteplog(steplog);

        }else{

            db.addSteplog(new StepLog( "aup_steplog" + Long.toString(currentTime), totalStep,stepToday));

        }

    }


    /**
     * Maps 0 to the fastest rate, 1 to game, 2 to UI and 3 to normal; any other value falls back
     * to fastest. Both sensors always get the same rate.
     */
    public void registerSensorListener(int sensorType)
    {


        if(mSensorManager != null)
        {

            switch(sensorType)
            {

                case 0:
                    mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
                    mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
                    break;
                case 1:
                    mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_GAME);
                    mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_GAME);
                    break;
                case 2:
                    mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_UI);
                    mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_UI);
                    break;
                case 3:
                    mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    break;
                default:
                    mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
                    mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
                    break;

            }

        }


    }


    /**
     * Does nothing when the sensor manager was never obtained.
     */
    public void removeSensorListener()
    {

        if(mSensorManager != null)
        {
            mSensorManager.unregisterListener(this,mStepCounterSensor);
            mSensorManager.unregisterListener(this,mStepDetectorSensor);
        }
    }


    @Override
    public void onTaskRemoved(final Intent rootIntent) {

    }


}
