/*
 * Holds what a feature receives at creation, including a current-use-case getter and a UI-thread
 * runner.
 */
package com.example.datacollect.feature

import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

data class DataCollectFeatureContext(
    val activity: AppCompatActivity,
    val collectConfig: JSONObject,
    val typeName: String,
    val getCurrentUseCase: () -> String,
    val runOnUiThread: (() -> Unit) -> Unit
)
