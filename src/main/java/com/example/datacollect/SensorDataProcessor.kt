package com.example.datacollect

import android.content.Context
import android.hardware.SensorEvent
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Filters and stores the data of one collection run. Each run gets a folder under the app's
 * external files dir, named after the use case and the start time, with one CSV file per
 * sensor_type of the config. Every line starts with the timestamp. Kept events are handed on to
 * onSensorData and the real-time frequencies to onRealTimeFrequencies, on the caller's thread.
 */
class SensorDataProcessor private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: SensorDataProcessor? = null

        fun getInstance(context: Context): SensorDataProcessor {
            return instance ?: synchronized(this) {
                instance ?: SensorDataProcessor(context.applicationContext).also { instance = it }
            }
        }
    }

    @Volatile
    var isCollecting = false
        private set
    var realTimeFrequencies: Map<String, Double> = emptyMap()
        private set
    var onSensorData: ((SensorData) -> Unit)? = null
    var onRealTimeFrequencies: ((Map<String, Double>) -> Unit)? = null

    private val writers = mutableMapOf<String, BufferedWriter>()
    // sensor_type -> period between two kept events, from its sampling_rate in Hz
    private val intervalNanos = mutableMapOf<String, Long>()
    // sensor_type -> when the next kept event is due: one period after the later of the last kept
    // event and its own due time
    private val dueTimestamps = mutableMapOf<String, Long>()

    @Synchronized
    fun startCollection(config: JSONObject, useCase: String) {
        if (isCollecting) return
        val startTime = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val directory = File(context.getExternalFilesDir(null), "${useCase}_$startTime")
        directory.mkdirs()
        val sensorList = config.optJSONArray("sensor_list")
        for (i in 0 until (sensorList?.length() ?: 0)) {
            val sensorConfig = sensorList!!.getJSONObject(i)
            val sensorType = sensorConfig.getString("sensor_type")
            val samplingRate = sensorConfig.optDouble("sampling_rate", 0.0)
            intervalNanos[sensorType] = if (samplingRate > 0.0) (1_000_000_000 / samplingRate).toLong() else 0L
            writers[sensorType] = File(directory, "$sensorType.csv").bufferedWriter()
        }
        dueTimestamps.clear()
        isCollecting = true
    }

    /**
     * Drops events of a type the config does not list, and events that come more than half a period
     * (1 / sampling_rate) before their type's next is due, so that jitter keeps a stream at the
     * configured rate whole and a faster stream is thinned to that rate.
     */
    @Synchronized
    fun handleSensorData(event: SensorEvent) {
        if (!isCollecting) return
        val sensorType = event.sensor.stringType
        val writer = writers[sensorType] ?: return
        val interval = intervalNanos[sensorType] ?: 0L
        val due = dueTimestamps[sensorType]
        if (due != null && event.timestamp < due - interval / 2) return
        dueTimestamps[sensorType] = maxOf(due ?: event.timestamp, event.timestamp) + interval

        val values = event.values.copyOf()
        writer.write("${event.timestamp},${values.joinToString(",")}\n")
        onSensorData?.invoke(SensorData(sensorType, values, event.timestamp))
    }

    @Synchronized
    fun saveCustomLineData(sensorType: String, timestamp: Long, line: String) {
        if (!isCollecting) return
        writers[sensorType]?.write("$timestamp,$line\n")
    }

    fun updateRealTimeFrequencies(frequencies: Map<String, Double>) {
        val copy = HashMap(frequencies)
        realTimeFrequencies = copy
        onRealTimeFrequencies?.invoke(copy)
    }

    @Synchronized
    fun stopCollection() {
        isCollecting = false
        writers.values.forEach { writer ->
            try {
                writer.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        writers.clear()
    }
}
