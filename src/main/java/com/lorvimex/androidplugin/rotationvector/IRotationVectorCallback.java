package com.lorvimex.androidplugin.rotationvector;

/**
 * Implemented by the game engine and handed in through RotationVectorPlugin.init.
 */
public interface IRotationVectorCallback {
    void onRotationVector(String json);
}
