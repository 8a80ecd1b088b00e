/*
 * Defines the plug-in contract for collection features; every callback defaults to doing nothing,
 * so a feature overrides only the events it handles.
 */
package com.example.datacollect.feature

import com.example.datacollect.SensorData

interface DataCollectFeature {
    val featureId: String

    fun onCreate(context: DataCollectFeatureContext) {}

    fun onServiceBound(gateway: DataCollectRuntimeGateway) {}

    fun onCollectStart() {}

    fun onCollectStop() {}

    fun onSensorData(sensorData: SensorData) {}

    fun onAppForeground() {}

    fun onAppBackground() {}

    fun onDestroy() {}

    fun hasPrimaryAction(): Boolean = false

    fun onPrimaryAction() {}
}
