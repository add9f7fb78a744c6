package com.lorvimex.androidplugin.linearacceleration;

/**
 * Implemented by the game engine and handed in through LinearAccelerationPlugin.init.
 */
public interface ILinearAccelerationCallback {
    void onLinearAcceleration(String json);
}
