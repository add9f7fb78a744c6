package com.lorvimex.androidplugin.gravity;

/**
 * Implemented by the game engine and handed in through GravityPlugin.init.
 */
public interface IGravityCallback {
    void onGravity(String json);
}
