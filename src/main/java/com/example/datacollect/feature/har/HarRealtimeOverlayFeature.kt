/*
 * Shows recent activity readings from one specific sensor in a floating overlay window. Sensor
 * callbacks keep only events of the target type, format each one as time, status label and raw
 * code, and keep the three newest lines, newest first. The overlay is refreshed only while it is
 * showing. The primary action toggles the overlay after checking draw-over-apps permission, and a
 * double tap on the overlay brings the hosting activity back to the front. onCreate must run
 * first, because every other callback checks the context or controller it sets for null.
 */
package com.example.datacollect.feature.har

import android.content.Intent
import com.example.datacollect.SensorData
import com.example.datacollect.feature.DataCollectFeature
import com.example.datacollect.feature.DataCollectFeatureContext
import com.example.datacollect.feature.DataCollectRuntimeGateway
import com.example.datacollect.feature.overlay.OverlayPermissionHelper
import com.example.datacollect.feature.overlay.SimpleOverlayController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HarRealtimeOverlayFeature : DataCollectFeature {

    companion object {
        private const val TARGET_SENSOR_TYPE = "qti.sensor.oem_har_v2_detect"
        private const val MAX_RECENT_EVENT_COUNT = 3
    }

    private var featureContext: DataCollectFeatureContext? = null
    private var runtimeGateway: DataCollectRuntimeGateway? = null
    private var overlayController: SimpleOverlayController? = null
    /**
     * Holds the newest line first and at most MAX_RECENT_EVENT_COUNT lines. Lines are kept while
     * the overlay is hidden, so showing it later displays recent history.
     */
    private val recentHarLines = mutableListOf<String>()
    private val timeFormatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    override val featureId: String = "har_realtime_overlay"

    override fun hasPrimaryAction(): Boolean = true

    override fun onCreate(context: DataCollectFeatureContext) {
        featureContext = context
        overlayController = SimpleOverlayController(
            activity = context.activity,
            onDoubleTap = {
                bringCollectActivityToFront()
            }
        )
    }

    override fun onServiceBound(gateway: DataCollectRuntimeGateway) {
        runtimeGateway = gateway
    }

    override fun onCollectStart() {
        recentHarLines.clear()
    }

    override fun onCollectStop() {
        overlayController?.hide()
        recentHarLines.clear()
    }

    override fun onSensorData(sensorData: SensorData) {
        val controller = overlayController ?: return
        if (!isTargetHarSensor(sensorData)) return

        // The line is recorded even when the overlay is hidden. The empty title passed to update
        // makes the view hide its title row.
        addRecentHarLine(formatHarLine(sensorData))
        val recentData = recentHarEntries()

        if (controller.isShowing()) {
            controller.update("", recentData)
        }
    }

    override fun onDestroy() {
        overlayController?.destroy()
        // Clearing the reference makes later sensor callbacks and primary actions return early.
        overlayController = null
        recentHarLines.clear()
    }

    override fun onPrimaryAction() {
        val context = featureContext ?: return
        if (!OverlayPermissionHelper.hasOverlayPermission(context.activity)) {
            // A null gateway, before the service is bound, counts as failure. In both cases the
            // method returns without showing anything, so the user must trigger the action again
            // once permission is granted.
            val success = runtimeGateway?.requestOverlayPermission() ?: false
            if (!success) runtimeGateway?.showToast("请先授予悬浮窗权限")
            return
        }
        val controller = overlayController ?: return
        if (controller.isShowing()) {
            controller.hide()
        } else {
            val recentData = recentHarEntries()
            controller.show(
                title = "",
                entries = if (recentData.isEmpty()) placeholderEntries() else recentData
            )
        }
    }

    private fun isTargetHarSensor(sensorData: SensorData): Boolean {
        return sensorData.sensorStringType == TARGET_SENSOR_TYPE
    }

    private fun formatHarLine(sensorData: SensorData): String {
        // Only the first value is used, and toLong truncates, so 3.0 and 3.9 both become code 3.
        // Empty values give null, which produces the no-data label and "-" as the raw text.
        val rawCode = sensorData.values.firstOrNull()?.toLong()
        // This is wall-clock time at formatting, not the sensor event's own timestamp.
        val timeText = timeFormatter.format(Date())
        val statusText = decodeStatusText(rawCode)
        val rawText = rawCode?.toString() ?: "-"
        return "$timeText $statusText $rawText"
    }

    private fun decodeStatusText(rawCode: Long?): String {
        // Codes 0 to 17 map to fixed labels. Any other code keeps its number in the label, so 42
        // gives a label ending in "(42)".
        return when (rawCode) {
            null -> "无数据"
            0L -> "未知"
            1L -> "绝对静止"
            2L -> "相对静止"
            3L -> "走路"
            4L -> "跑步"
            5L -> "自行车"
            6L -> "电动车"
            7L -> "摩托车"
            8L -> "电梯"
            9L -> "加速"
            10L -> "小汽车"
            11L -> "公交车"
            12L -> "火车"
            13L -> "地铁"
            14L -> "高铁"
            15L -> "飞机"
            16L -> "船"
            17L -> "其他"
            else -> "未知($rawCode)"
        }
    }

    private fun addRecentHarLine(line: String) {
        // With three lines held, a fourth is inserted at index 0, and the loop then drops the
        // oldest line, now at index 3.
        recentHarLines.add(0, line)
        while (recentHarLines.size > MAX_RECENT_EVENT_COUNT) {
            recentHarLines.removeAt(recentHarLines.lastIndex)
        }
    }

    private fun recentHarEntries(): List<Pair<String, String>> {
        return recentHarLines.map { line -> "" to line }
    }

    private fun placeholderEntries(): List<Pair<String, String>> {
        return listOf("" to "等待上报")
    }

    private fun bringCollectActivityToFront() {
        val currentActivity = featureContext?.activity ?: return
        // The intent targets the activity's own class. REORDER_TO_FRONT brings an existing
        // instance forward instead of creating another, and SINGLE_TOP avoids a new instance if it
        // is already on top.
        val intent = Intent(currentActivity, currentActivity.javaClass).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        currentActivity.startActivity(intent)
    }
}
