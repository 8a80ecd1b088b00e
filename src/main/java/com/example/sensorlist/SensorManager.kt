/*
 * Registers a sensor listener from a single integer rate. A non-negative value is passed straight
 * through as the rate argument. Any negative value falls into the else branch, where it matches
 * the first case and is registered as SENSOR_DELAY_FASTEST.
 */
package com.example.sensorlist

import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager

fun SensorManager.registerListenerWithRate(
    listener: SensorEventListener,
    sensor: Sensor,
    rateInMicroseconds: Int
) {
    if (rateInMicroseconds >= 0) {
        registerListener(listener, sensor, rateInMicroseconds)
    } else {
        // 使用预定义的采样率
        val samplingRate = when {
            // Only negative rates reach this block, and all of them satisfy this first test; for
            // example, -5 becomes SENSOR_DELAY_FASTEST.
            rateInMicroseconds <= 0 -> SensorManager.SENSOR_DELAY_FASTEST
            rateInMicroseconds <= 1 -> SensorManager.SENSOR_DELAY_GAME
            rateInMicroseconds <= 2 -> SensorManager.SENSOR_DELAY_UI
            else -> SensorManager.SENSOR_DELAY_NORMAL
        }
        registerListener(listener, sensor, samplingRate)
    }
}
