/*
 * Plain data record for one stored step row: an id, a string key held in _date, a running total
 * and a day count, with getters and setters and no checks. PedometerService uses the key both for
 * per-day rows and for fixed names such as "aup_totalstep", so _date does not always hold a date.
 */
package com.lorvimex.androidplugin.pedometer;

public class StepLog {

    //private variables
    int _id;
    String _date;
    /**
     * For day rows this holds the running total; for the fixed rows it holds the reset flag or a
     * saved total.
     */
    int _stepCount;
    int _stepCountToday;

    // Empty constructor
    public StepLog(){

    }

    // constructor
    public StepLog(int id, String date, int stepcount, int stepCountToday){
        this._id = id;
        this._date = date;
        this._stepCount = stepcount;
        this._stepCountToday = stepCountToday;
    }

    // constructor
    public StepLog(String date, int stepcount, int stepCountToday){
        // Leaves _id at its default of 0.
        this._date = date;
        this._stepCount = stepcount;
        this._stepCountToday = stepCountToday;
    }


    // getting ID
    public int getID(){
        return this._id;
    }

    // setting id
    public void setID(int id){
        this._id = id;
    }

    // getting date
    public String getDate(){
        return this._date;
    }

    // setting date
    public void setDate(String date){
        this._date = date;
    }

    // getting stepcount
    public int getStepCount(){
        return this._stepCount;
    }

    // setting stepcount
    public void setStepCount(int stepcount){
        this._stepCount = stepcount;
    }

    // getting stepCountToday
    public int getStepCountToday(){
        return this._stepCountToday;
    }

    // setting stepCountToday
    public void setStepCountToday(int stepCountToday){
        this._stepCountToday = stepCountToday;
    }
}
