package com.example.datacollect

/**
 * One kept sensor event as SensorDataProcessor hands it on: the sensor's string type, a copy of its
 * values and the event timestamp in nanoseconds.
 */
class SensorData(
    val sensorStringType: String,
    val values: FloatArray,
    val timestamp: Long
)
