/*
 * Builds the enabled features once from the collection config and forwards every lifecycle, sensor
 * and primary-action event to them in list order. Each forward goes through dispatch, so an
 * exception from one feature is logged and the remaining features still run.
 */
package com.example.datacollect.feature

import android.util.Log
import com.example.datacollect.SensorData
import org.json.JSONObject

class DataCollectFeatureHost(
    private val collectConfig: JSONObject,
    private val context: DataCollectFeatureContext
) {
    /**
     * Built once during construction, in config order; features are never added or removed
     * afterwards.
     */
    private val features: List<DataCollectFeature> = buildFeatures()

    private fun buildFeatures(): List<DataCollectFeature> {
        // A config without an extensions array yields no features, so every host call then does
        // nothing.
        val extensions = collectConfig.optJSONArray("extensions") ?: return emptyList()
        val result = mutableListOf<DataCollectFeature>()
        for (i in 0 until extensions.length()) {
            val extension = extensions.optJSONObject(i) ?: continue
            // Entries must opt in explicitly, because a missing enabled flag counts as disabled.
            if (!extension.optBoolean("enabled", false)) continue

            val featureId = extension.optString("feature_id")
            // An entry with a missing or blank id is skipped without a warning.
            if (featureId.isBlank()) continue

            val feature = DataCollectFeatureRegistry.create(featureId)
            if (feature != null) {
                result += feature
            } else {
                // Unknown ids are logged and skipped rather than failing construction, and
                // duplicate ids each get their own instance.
                Log.w(TAG, "Unknown feature_id: $featureId")
            }
        }
        return result
    }

    fun onCreate() = dispatch { it.onCreate(context) }

    fun onServiceBound(gateway: DataCollectRuntimeGateway) = dispatch { it.onServiceBound(gateway) }

    fun onCollectStart() = dispatch { it.onCollectStart() }

    fun onCollectStop() = dispatch { it.onCollectStop() }

    fun onSensorData(sensorData: SensorData) = dispatch { it.onSensorData(sensorData) }

    fun onAppForeground() = dispatch { it.onAppForeground() }

    fun onAppBackground() = dispatch { it.onAppBackground() }

    fun onDestroy() = dispatch { it.onDestroy() }

    fun hasPrimaryAction(): Boolean = features.any { it.hasPrimaryAction() }

    /**
     * Only features whose hasPrimaryAction is true are invoked, and each one is checked again at
     * call time.
     */
    fun handlePrimaryAction() {
        dispatch {
            if (it.hasPrimaryAction()) {
                it.onPrimaryAction()
            }
        }
    }

    // A failing feature is logged and does not stop the others from being called.
    private fun dispatch(action: (DataCollectFeature) -> Unit) {
        features.forEach { feature ->
            try {
                action(feature)
            } catch (e: Exception) {
                Log.e(TAG, "Feature ${feature.featureId} failed: ${e.message}", e)
            }
        }
    }

    companion object {
        private const val TAG = "DataCollectFeatureHost"
    }
}
