/*
 * Records sensor samples into one CSV file per sensor, in a "SensorData" folder under the app's
 * external documents directory. startRecording raises a flag and clears the list of files
 * produced. While the flag is up, each recordData call either finds that sensor's open writer or
 * opens one through createFileWriter, which writes a header row; it then appends one row and
 * flushes. stopRecording closes and drops every writer and returns the paths of the files created
 * since the last start. The flag, the writer map and the file list are state shared across these
 * calls.
 */
package com.example.sensorlist

import android.content.Context
import android.hardware.Sensor
import android.os.Environment
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class SensorDataRecorder(private val context: Context) {
    private var isRecording = false
    /**
     * Holds one open writer per sensor for the current session. Entries appear on a sensor's first
     * sample and are removed only by stopRecording.
     */
    private val writers = ConcurrentHashMap<Sensor, FileWriter>()
    /**
     * Second-resolution stamp used only in file names, built from characters that are valid in
     * paths.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
    /**
     * Wall-clock time with milliseconds, used for the first column of each data row.
     */
    private val timestampFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    private val recordedFiles = mutableListOf<File>() // 记录生成的文件列表

    fun startRecording() {
        isRecording = true
        recordedFiles.clear()
    }

    fun stopRecording(): List<String> {
        isRecording = false
        writers.values.forEach {
            try {
                it.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        writers.clear()
        return recordedFiles.map { it.absolutePath }
    }

    fun recordData(sensor: Sensor, values: List<Float>, timestamp: Long) {
        // Samples that arrive outside a session are dropped before any file is touched.
        if (!isRecording) return
        
        try {
            // If createFileWriter throws, nothing is stored and the catch below logs the error, so
            // the sensor's next sample tries to open a file again.
            val writer = writers.getOrPut(sensor) {
                createFileWriter(sensor)
            }
            
            val currentTime = System.currentTimeMillis()
            // The row is wall time, the values joined by commas, then the caller's timestamp; for
            // example, values [0.1, 9.8, 0.2] with timestamp 500 give
            // "<HH:mm:ss.SSS>,0.1,9.8,0.2,500".
            writer.write("${timestampFormat.format(Date(currentTime))},${values.joinToString(",")},${timestamp}\n")
            // Flushing after every row puts the data in the file even if stopRecording is never
            // reached.
            writer.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createFileWriter(sensor: Sensor): FileWriter {
        val directory = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SensorData")
        if (!directory.exists()) {
            directory.mkdirs()
        }

        val dateString = dateFormat.format(Date())
        // Spaces in the sensor name become underscores, so "Test Sensor" yields
        // "Test_Sensor_<yyyy-MM-dd_HH-mm-ss>.csv".
        val fileName = "${sensor.name.replace(" ", "_")}_${dateString}.csv"
        val file = File(directory, fileName)
        // The file is listed before its header is written, so it stays in the returned list even
        // if the header write below fails.
        recordedFiles.add(file) // 记录文件

        // FileWriter opened this way truncates any existing file with the same name rather than
        // appending.
        return FileWriter(file).also { writer ->
            try {
                writer.write(getHeadersForSensor(sensor))
                writer.flush()
            } catch (e: Exception) {
                // Not stored, so closed here; the next sample opens the file again.
                writer.close()
                throw e
            }
        }
    }

    private fun getHeadersForSensor(sensor: Sensor): String {
        val baseHeaders = when (sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> "X轴加速度(m/s²),Y轴加速度(m/s²),Z轴加速度(m/s²)"
            Sensor.TYPE_GYROSCOPE -> "X轴角速度(rad/s),Y轴角速度(rad/s),Z轴角速度(rad/s)"
            Sensor.TYPE_MAGNETIC_FIELD -> "X轴磁场(μT),Y轴磁场(μT),Z轴磁场(μT)"
            Sensor.TYPE_ORIENTATION -> "方位角,俯仰角,滚动角"
            Sensor.TYPE_GRAVITY -> "X轴重力(m/s²),Y轴重力(m/s²),Z轴重力(m/s²)"
            Sensor.TYPE_LINEAR_ACCELERATION -> "X轴线性加速度(m/s²),Y轴线性加速度(m/s²),Z轴线性加速度(m/s²)"
            Sensor.TYPE_ROTATION_VECTOR -> "X轴旋转矢量,Y轴旋转矢量,Z轴旋转矢量,标量分量,精度"
            Sensor.TYPE_LIGHT -> "光照强度(lux)"
            Sensor.TYPE_PROXIMITY -> "距离(cm)"
            Sensor.TYPE_PRESSURE -> "压力(hPa)"
            Sensor.TYPE_RELATIVE_HUMIDITY -> "湿度(%)"
            Sensor.TYPE_AMBIENT_TEMPERATURE -> "温度(°C)"
            Sensor.TYPE_GAME_ROTATION_VECTOR -> "游戏旋转矢量X,游戏旋转矢量Y,游戏旋转矢量Z,标量分量"
            Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> "地磁旋转矢量X,地磁旋转矢量Y,地磁旋转矢量Z,标量分量,精度"
            Sensor.TYPE_HEART_RATE -> "心率"
            Sensor.TYPE_SIGNIFICANT_MOTION -> "显著运动"
            Sensor.TYPE_STEP_DETECTOR -> "步数检测"
            Sensor.TYPE_STEP_COUNTER -> "步数"
            else -> {
                // Every type tested here already has its own branch above, so a type that reaches
                // this point gets a count of 1 and a single generic column, "值1".
                val valueCount = when {
                    sensor.type == Sensor.TYPE_ROTATION_VECTOR -> 4
                    sensor.type == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> 4
                    sensor.type == Sensor.TYPE_GAME_ROTATION_VECTOR -> 4
                    sensor.type == Sensor.TYPE_ACCELEROMETER -> 3
                    sensor.type == Sensor.TYPE_GYROSCOPE -> 3
                    sensor.type == Sensor.TYPE_MAGNETIC_FIELD -> 3
                    sensor.type == Sensor.TYPE_GRAVITY -> 3
                    sensor.type == Sensor.TYPE_LINEAR_ACCELERATION -> 3
                    else -> 1
                }
                (1..valueCount).joinToString(",") { "值$it" }
            }
        }
        // The header brackets the value columns with a time column and a timestamp column,
        // matching the row layout written in recordData.
        return "时间,$baseHeaders,时间戳\n"
    }

    fun isRecording(): Boolean = isRecording
    
    fun getRecordingDirectory(): String {
        // Builds the same path createFileWriter uses, but does not create the folder.
        return File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SensorData").absolutePath
    }
}
