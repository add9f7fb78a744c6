package com.lorvimex.androidplugin.shake;

/**
 * Implemented by the game engine and handed in through ShakePlugin.init.
 */
public interface IShakeCallback {
    void onAccelerometer(String json);

    void onShake(int shakeCount, float speed);
}
