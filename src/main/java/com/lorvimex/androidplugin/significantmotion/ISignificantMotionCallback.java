package com.lorvimex.androidplugin.significantmotion;

/**
 * Implemented by the game engine and handed in through SignificantMotionPlugin.init.
 */
public interface ISignificantMotionCallback {
    void onSignificantMotion();
}
