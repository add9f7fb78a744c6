/*
 * Exposes the pedometer as static methods, routing each call to one shared PedometerController on
 * the Activity's UI thread. init must run first: it stores the Activity and, on the UI thread,
 * creates the controller, attaches the callback and adds it as a tagged headless fragment. Action
 * methods post a Runnable and return at once. Query methods wrap the controller call in a
 * FutureTask, post it, and block the calling thread on get until it has run. When isDebug is set,
 * which is the default, each call also shows a short Toast.
 */
package com.lorvimex.androidplugin.pedometer;

import android.app.Activity;
import android.widget.Toast;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class PedometerPlugin {

    private static final String DEBUG_TAG = "[PedometerPlugin]";
    /**
     * _activity and _pedometerController stay null until init, and every method uses them without
     * a check, so init has to be called first.
     */
    private static PedometerController _pedometerController;
    private static Activity _activity;
    /**
     * Starts true, so toasts appear until SetDebug(0) is called. It is written and read only
     * inside UI-thread runnables.
     */
    private static boolean isDebug = true;

    public static void SetDebug(final int val){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Zero turns debug toasts off. Any other value turns them on and shows a toast
                // with that value, so SetDebug(2) shows "enable debug 2".
                if(val == 0) {
                    isDebug = false;
                } else {
                    isDebug = true;
                    Toast.makeText(_activity,
                            DEBUG_TAG + " enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void clearData(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _pedometerController.clearData();
                if(isDebug)
                    Toast.makeText(_activity,
                            DEBUG_TAG + " clearData", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static int getPrevTotalStep(){
        // The toast runnable is posted before the task, so the toast is queued ahead of the value
        // lookup.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug)
                    Toast.makeText(_activity,
                            DEBUG_TAG + " getPrevTotalStep...",
                            Toast.LENGTH_SHORT).show();
            }
        });
        // Runs the controller read on the UI thread, where the fragment's state lives, and hands
        // the int back through the future.
        FutureTask<Integer> task = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return _pedometerController.getPrevTotalStep();
            }
        });
        // Activity.runOnUiThread runs the task at once when already on the UI thread, so get below
        // does not deadlock for a UI-thread caller. From any other thread the caller waits until
        // the main looper reaches the task.
        _activity.runOnUiThread(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // 0 is returned when waiting is interrupted or the controller call threw, so a caller
        // cannot tell a failure from a day with no steps.
        return 0;
    }

    /**
     * All three values pass through unchanged: month uses Calendar numbering from 0, date is the
     * day of the month and year is the full year.
     */
    public static int getStepByDate(final int month, final int date, final int year){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug)
                    Toast.makeText(_activity,
                            DEBUG_TAG + " getStepByDate...",
                            Toast.LENGTH_SHORT).show();
            }
        });
        FutureTask<Integer> task = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return _pedometerController.getStepByDate(month, date, year);
            }
        });
        _activity.runOnUiThread(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * day counts back from today, so 0 is today and 1 is yesterday.
     */
    public static int getStepLastDay(final int day){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug)
                    Toast.makeText(_activity,
                            DEBUG_TAG + " getStepDayFrom...",
                            Toast.LENGTH_SHORT).show();
            }
        });
        FutureTask<Integer> task = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return _pedometerController.getStepLastDay(day);
            }
        });
        _activity.runOnUiThread(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getStepToday(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug)
                    Toast.makeText(_activity,
                            DEBUG_TAG + " getStepToday...",
                            Toast.LENGTH_SHORT).show();
            }
        });
        FutureTask<Integer> task = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return _pedometerController.getStepToday();
            }
        });
        _activity.runOnUiThread(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getStepYesterday(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug)
                    Toast.makeText(_activity,
                            DEBUG_TAG + " getStepYesterday...",
                            Toast.LENGTH_SHORT).show();
            }
        });
        FutureTask<Integer> task = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return _pedometerController.getStepYesterday();
            }
        });
        _activity.runOnUiThread(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the running step total stored in today's row, not the overall total that
     * loadTotalStep reports.
     */
    public static int getTotalStep(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug)
                    Toast.makeText(_activity,
                            DEBUG_TAG + " getTotalStep...",
                            Toast.LENGTH_SHORT).show();
            }
        });
        FutureTask<Integer> task = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return _pedometerController.getTotalStep();
            }
        });
        _activity.runOnUiThread(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns today's own step count, the same value as getStepToday.
     */
    public static int getTotalStepToday(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug)
                    Toast.makeText(_activity,
                            DEBUG_TAG + " getTotalStepToday...",
                            Toast.LENGTH_SHORT).show();
            }
        });
        FutureTask<Integer> task = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return _pedometerController.getTotalStepToday();
            }
        });
        _activity.runOnUiThread(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns yesterday's running total straight from its row, without the clamp to 0 that
     * loadPrevTotalStep applies.
     */
    public static int getTotalStepYesterday(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDebug)
                    Toast.makeText(_activity,
                            DEBUG_TAG + " get Total Step Yesterday...",
                            Toast.LENGTH_SHORT).show();
            }
        });
        FutureTask<Integer> task = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return _pedometerController.getTotalStepYesterday();
            }
        });
        _activity.runOnUiThread(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The Activity is stored immediately so other methods can post to its UI thread, but the
     * controller exists only after this runnable runs. Runnables posted later from the same thread
     * run after it because the main queue keeps posting order.
     */
    public static void init(final Activity activity, final IPedometerCallback ipedometerCallback){
        _activity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _pedometerController = new PedometerController();
                _pedometerController.setCallbackListener(ipedometerCallback);
                // commit is asynchronous, so onActivityCreated, which opens the database, runs
                // later. Until then the query methods return 0.
                activity.getFragmentManager().beginTransaction().add(_pedometerController,
                        "_pedometerController").commit();
            }
        });
    }

    /**
     * The result arrives through the callback's onLoadPrevStepCount rather than as a return value.
     */
    public static void loadPrevTotalStep(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _pedometerController.loadPrevTotalStep();
                if(isDebug)
                    Toast.makeText(_activity,
                            DEBUG_TAG + " load Prev Total Step",
                            Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Needs the controller's database to be open, since loadTotalStep reads it directly.
     */
    public static void loadTotalStep(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _pedometerController.loadTotalStep();
                if(isDebug)
                    Toast.makeText(_activity,
                            DEBUG_TAG + " load Total Step",
                            Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void loadTotalStepToday(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _pedometerController.loadTotalStepToday();
                if(isDebug)
                    Toast.makeText(_activity,
                            DEBUG_TAG + " load Total Step Today",
                            Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The controller saves both texts to preferences before starting the service and passes
     * sensorType on unchanged. This relies on onActivityCreated having run.
     */
    public static void startPedometerService(final int sensorType, final String notificationTitle, final String notificationBodyText){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _pedometerController.startPedometerService(sensorType, notificationTitle, notificationBodyText);
                if(isDebug)
                    Toast.makeText(_activity,
                            DEBUG_TAG + " startPedometerService sensorType: " + sensorType,
                            Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stopping leaves the stored step logs and preferences in place; clearData removes those.
     */
    public static void stopPedometerService(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _pedometerController.stopPedometerService();
                if(isDebug)
                    Toast.makeText(_activity,
                            DEBUG_TAG + " stopPedometerService",
                            Toast.LENGTH_SHORT).show();
            }
        });
    }
}
