package com.lorvimex.androidplugin.pedometer;

/**
 * Implemented by the game engine and handed in through PedometerPlugin.init.
 */
public interface IPedometerCallback {
    void onStepCount(int totalStep);

    void onStepCountToday(int stepToday);

    void onStepDetect();

    void onLoadPrevStepCount(int prevTotalStep);

    void onLoadTotalStepCount(int totalStep);

    void onLoadTotalStepToday(int stepToday);
}
