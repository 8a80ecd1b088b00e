/*
 * Maps a config feature id to a new feature instance and returns null for unrecognised ids.
 */
package com.example.datacollect.feature

import com.example.datacollect.feature.har.HarRealtimeOverlayFeature

object DataCollectFeatureRegistry {
    fun create(featureId: String): DataCollectFeature? {
        return when (featureId) {
            "har_realtime_overlay" -> HarRealtimeOverlayFeature()
            else -> null
        }
    }
}
