/*
 * Feeds a RecyclerView one row per sensor: the sensor's name, plus a multi-line block of its
 * hardware properties with Chinese labels. The list is replaced as a whole through updateSensors,
 * which forces a full rebind. onBindViewHolder then reads the sensor at each position and formats
 * its fields, turning the reporting-mode constant into a readable label.
 */
package com.example.sensorlist

import android.hardware.Sensor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SensorInfoAdapter : RecyclerView.Adapter<SensorInfoAdapter.ViewHolder>() {
    /**
     * Starts empty, so the list shows no rows until updateSensors is called.
     */
    private var sensors: List<Sensor> = emptyList()

    /**
     * Looks up both text views once per inflated row, so rebinding does not search the view tree
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.sensorName)
        val infoText: TextView = view.findViewById(R.id.sensorInfo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sensor_info, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sensor = sensors[position]
        holder.nameText.text = sensor.name
        
        // Each property line ends with a newline, including the last one.
        holder.infoText.text = buildString {
            append("类型: ${sensor.stringType}\n")
            append("供应商: ${sensor.vendor}\n")
            append("版本: ${sensor.version}\n")
            append("功耗: ${sensor.power} mA\n")
            append("最大范围: ${sensor.maximumRange}\n")
            append("分辨率: ${sensor.resolution}\n")
            append("最小延迟: ${sensor.minDelay} us\n")
            append("最大延迟: ${sensor.maxDelay} us\n")
            append("上报模式: ${getReportingMode(sensor.reportingMode)}\n")
            append("Wakeup类型: ${if(sensor.isWakeUpSensor) "支持唤醒" else "不支持唤醒"}\n")
            append("ID: ${sensor.id}\n")
            append("是否是动态传感器: ${sensor.isDynamicSensor}\n")
            append("是否支持额外配置: ${sensor.isAdditionalInfoSupported}\n")
        }
    }

    override fun getItemCount() = sensors.size

    /**
     * Any mode outside the four known constants falls back to "未知模式".
     */
    private fun getReportingMode(mode: Int): String {
        return when (mode) {
            Sensor.REPORTING_MODE_CONTINUOUS -> "REPORTING_MODE_CONTINUOUS (持续上报)"
            Sensor.REPORTING_MODE_ON_CHANGE -> "REPORTING_MODE_ON_CHANGE (变化上报)"
            Sensor.REPORTING_MODE_ONE_SHOT -> "REPORTING_MODE_ONE_SHOT (单次上报)"
            Sensor.REPORTING_MODE_SPECIAL_TRIGGER -> "REPORTING_MODE_SPECIAL_TRIGGER (特殊触发)"
            else -> "未知模式"
        }
    }

    fun updateSensors(newSensors: List<Sensor>) {
        sensors = newSensors
        // Rebinds every visible row, since the whole list may have changed.
        notifyDataSetChanged()
    }
}
