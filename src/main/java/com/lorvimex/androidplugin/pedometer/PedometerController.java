/*
 * Runs as a view-less Fragment attached to the host Activity, keeping stored step history readable
 * and forwarding live step events to an IPedometerCallback. When the Activity is created it opens
 * the step-log database and reports yesterday's running total, the stored overall total and
 * today's count through the callback. It then creates one broadcast receiver for the step counter
 * and step detector actions, which is unregistered on pause and destroy and registered again on
 * resume. Day queries round a Calendar in the default time zone down to midnight and look up the
 * row keyed by a fixed prefix plus that midnight's milliseconds. It also starts and stops
 * PedometerService, saving the notification texts in shared preferences first.
 */
package com.lorvimex.androidplugin.pedometer;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Almost every method calls getActivity(), so the fragment must be attached to an Activity before
 * these methods are used.
 */
public class PedometerController extends  Fragment {
    private final static String DEBUG_TAG = "PedometerController";
    private Activity activity;
    private IPedometerCallback ipedometerCallback;

    private BroadcastReceiver receiver;
    private IntentFilter sensorStepCounterFilter;
    private IntentFilter sensorStepDetectFilter;

    /**
     * Null until onActivityCreated runs. The day queries return 0 while it is null, and
     * loadTotalStep and clearData expect it to be set.
     */
    private DatabaseHandler db;
    /**
     * Yesterday's running total as loaded by loadPrevTotalStep, never below 0; clearData resets it
     * to 0.
     */
    private int prevTotalStep;

    private SharedPref sharedPrefManager;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    // Method for adding broadcast receiver
    private void addBroadcastReciever(){
        // Does nothing until registerBroadcastReciever has created the receiver. Both actions
        // share the one receiver, registered at most once.
        if(receiver!=null) {
            // Unregistering first means a resume after a registration that was never removed still
            // ends with a single registration.
            removeBroadcastReciever();
            sensorStepCounterFilter = new IntentFilter("com.lorvimex.androidsensor.pedometer.step.counter");
            sensorStepDetectFilter = new IntentFilter("com.lorvimex.androidsensor.pedometer.step.detector");
            getActivity().registerReceiver(receiver, sensorStepCounterFilter);
            getActivity().registerReceiver(receiver, sensorStepDetectFilter);
        }
    }

    private void clearSharedPrefData(){
        // Preferences are fetched on first use. Only the sensor type key is removed; other saved
        // entries stay.
        if(sharedPref==null) sharedPref = getActivity().getSharedPreferences(
                "aup_pref_key", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        if(editor!=null){
            editor.remove("aup_sensortype");
            // commit writes synchronously, so the key is gone before clearData goes on to empty
            // the table.
            editor.commit();
        }
    }

    private void getActivityInstance(){
        if(this.activity==null) this.activity = getActivity();
    }

    private void initDatabase(){
        db = new DatabaseHandler(getActivity().getApplicationContext());
    }

    private void registerBroadcastReciever(){
        // The receiver is built only once; later calls leave the existing one and its registration
        // alone.
        if(receiver==null){
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if("com.lorvimex.androidsensor.pedometer.step.counter".equals(intent.getAction())){
                        // Missing extras read as 0 from getInt. Both values are forwarded only
                        // when a callback is set; otherwise the broadcast is dropped.
                        int totalStep = intent.getExtras().getInt("totalstep");
                        int stepToday = intent.getExtras().getInt("steptoday");
                        if(ipedometerCallback!=null){
                            ipedometerCallback.onStepCount(totalStep);
                            ipedometerCallback.onStepCountToday(stepToday);
                        }
                    }else if("com.lorvimex.androidsensor.pedometer.step.detector".equals(intent.getAction())){
                        if(ipedometerCallback!=null){
                            ipedometerCallback.onStepDetect();
                        }
                    }
                }
            };
            // addBroadcastReciever registers only when receiver is non-null, so this call must
            // come after the assignment above.
            addBroadcastReciever();
        }
    }

    // Method for removing broadcast receiver
    private void removeBroadcastReciever(){
        if(receiver!=null) {
            try{
                getActivity().unregisterReceiver(receiver);
            } catch (Exception e){
                // the receiver may not be registered
            }
        }
    }

    /**
     * Removes the saved sensor type, empties the step-log table and zeroes prevTotalStep. It needs
     * the database opened by onActivityCreated.
     */
    public void clearData(){
        clearSharedPrefData();
        db.clearTable();
        prevTotalStep = 0;
    }

    public int getPrevTotalStep(){
        return prevTotalStep;
    }

    public int getStepByDate(int month, int date, int year){
        int step = 0;

        // The month uses Calendar numbering starting at 0 for January, so 0 with date 15 means the
        // fifteenth of January. Hour to millisecond are zeroed so the key matches the row stored
        // for that day's midnight in the device time zone.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, date);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long theDay = cal.getTimeInMillis();

        // step logs are keyed by the start of their day in milliseconds
        StepLog stepLog = null;
        if(db!=null){
            stepLog = db.getSteplogByDate("aup_steplog" + Long.toString(theDay));
        }
        // Returns 0 when the database is not open yet or no row exists for that day.
        if(stepLog!=null) step = stepLog.getStepCountToday();

        return step;
    }

    public int getStepLastDay(int day){
        int step = 0;

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        // day counts back from today: 0 gives today, 1 yesterday and 7 a week ago, while a
        // negative value moves forward.
        cal.add(Calendar.DATE, -day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long theDay = cal.getTimeInMillis();

        StepLog stepLog = null;
        if(db!=null){
            stepLog = db.getSteplogByDate("aup_steplog" + Long.toString(theDay));
        }
        if(stepLog!=null) step = stepLog.getStepCountToday();

        return step;
    }

    public int getStepToday(){
        int step = 0;

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long theDay = cal.getTimeInMillis();

        StepLog stepLog = null;
        if(db!=null){
            stepLog = db.getSteplogByDate("aup_steplog" + Long.toString(theDay));
        }
        if(stepLog!=null) step = stepLog.getStepCountToday();

        return step;
    }

    public int getStepYesterday(){
        int step = 0;

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.add(Calendar.DATE, -1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long theDay = cal.getTimeInMillis();

        StepLog stepLog = null;
        if(db!=null){
            stepLog = db.getSteplogByDate("aup_steplog" + Long.toString(theDay));
        }
        if(stepLog!=null) step = stepLog.getStepCountToday();

        return step;
    }

    public int getTodayTotalStep(){
        int totalStep = 0;

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long theDay = cal.getTimeInMillis();

        StepLog stepLog = null;
        if(db!=null){
            stepLog = db.getSteplogByDate("aup_steplog" + Long.toString(theDay));
        }
        // Unlike getStepToday, this reads the running step_count column of today's row rather than
        // today's own count.
        if(stepLog!=null) totalStep = stepLog.getStepCount();

        return totalStep;
    }

    public int getTotalStep(){
        return getTodayTotalStep();
    }

    public int getTotalStepToday(){
        return getStepToday();
    }

    public int getTotalStepYesterday(){
        int totalStep = 0;

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.add(Calendar.DATE, -1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long theDay = cal.getTimeInMillis();

        StepLog stepLog = null;
        if(db!=null){
            stepLog = db.getSteplogByDate("aup_steplog" + Long.toString(theDay));
        }
        if(stepLog!=null) totalStep = stepLog.getStepCount();

        return totalStep;
    }

    public void loadPrevTotalStep(){
        prevTotalStep = getTotalStepYesterday();
        // A missing row yields 0, and any negative stored total is clamped to 0 before it is
        // reported.
        if(prevTotalStep<=0) prevTotalStep = 0;
        if(ipedometerCallback!=null){
            ipedometerCallback.onLoadPrevStepCount(prevTotalStep);
        }
    }

    /**
     * Reports yesterday's total, the overall total and today's count, in that order, each through
     * its own callback method.
     */
    public void loadStepData(){
        loadPrevTotalStep();
        loadTotalStep();
        loadTotalStepToday();
    }

    public void loadTotalStep(){
        int totalStep = 0;
        // The overall total lives in a row whose date column holds a fixed key instead of a day
        // key. 0 is reported when that row is absent.
        StepLog stepLog = db.getSteplogByDate("aup_totalstep");
        if(stepLog!=null){
            totalStep = stepLog.getStepCount();
        }
        if(ipedometerCallback!=null){
            ipedometerCallback.onLoadTotalStepCount(totalStep);
        }
    }

    public void loadTotalStepToday(){
        int stepToday = getStepToday();
        if(ipedometerCallback!=null){
            ipedometerCallback.onLoadTotalStepToday(stepToday);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The order matters. The preference helper is needed by startPedometerService, and the
        // database must exist before loadStepData reads it. The receiver is registered last, so
        // stored values reach the callback before any live broadcast.
        this.sharedPrefManager = new SharedPref(getActivity());
        initDatabase();
        loadStepData();
        registerBroadcastReciever();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivityInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After onPause has already unregistered, the second unregister throws inside
        // removeBroadcastReciever and is caught there.
        removeBroadcastReciever();
    }

    @Override
    public void onPause() {
        super.onPause();
        removeBroadcastReciever();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume after onActivityCreated the receiver is already registered.
        // addBroadcastReciever removes it and adds it back, so one registration remains.
        addBroadcastReciever();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Events arriving before a listener is set are not kept; the receiver and load methods skip
     * the callback while it is null.
     */
    public void setCallbackListener(IPedometerCallback ipedometerCallback){
        this.ipedometerCallback = ipedometerCallback;
    }

    public void startPedometerService(int sensorType, String serviceName, String serviceBodyText){
        // The notification title and body are saved under fixed preference keys before the intent
        // is sent; sharedPrefManager exists only after onActivityCreated.
        sharedPrefManager.saveString("aup_service_name", serviceName);
        sharedPrefManager.saveString("aup_service_body_text", serviceBodyText);
        Intent intent = new Intent(getActivity(), PedometerService.class);
        Bundle bundleExtra = new Bundle();
        bundleExtra.putInt("sensorType",sensorType);
        intent.putExtras(bundleExtra);
        // From Android O a service started this way must call startForeground shortly after it
        // starts, or the platform stops the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getActivity().startService(intent);
        } else {
            getActivity().startForegroundService(intent);
        }
    }

    public void stopPedometerService(){
        Intent intent = new Intent(getActivity(), PedometerService.class);
        // This only asks the system to stop the service; the preferences and step logs are left in
        // place.
        getActivity().stopService(intent);
    }
}
