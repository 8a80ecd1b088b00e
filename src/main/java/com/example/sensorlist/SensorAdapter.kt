/*
 * Shows device sensors as a RecyclerView list: each row has a header that expands to show live
 * readings, and a spinner or text box for choosing a sampling rate. Per-sensor state lives in
 * adapter maps keyed by Sensor, not in holders, so a recycled row bound to another sensor gets
 * that sensor's state back. These maps hold latest values, expanded set, cached value TextViews
 * and spinner positions. The owner supplies the list through updateSensors and pushes readings
 * through updateSensorValues. It is told through onSensorClick when a row expands or collapses,
 * and through onSamplingRateChanged when a rate is chosen. Readings for expanded rows rewrite
 * cached TextViews in place and fall back to a rebind of the row when the number of values
 * changes.
 */
package com.example.sensorlist

import android.animation.ObjectAnimator
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * onSensorClick receives true when a row is being expanded and false when collapsed.
 * onSamplingRateChanged receives either a SensorManager delay constant or a custom delay in
 * microseconds.
 */
class SensorAdapter(
    private val onSensorClick: (Sensor, Boolean) -> Unit,
    private val onSamplingRateChanged: (Sensor, Int) -> Unit
) : RecyclerView.Adapter<SensorAdapter.SensorViewHolder>() {
    private var sensors: List<Sensor> = emptyList()
    /**
     * Latest reading per sensor; it is written for every sensor passed to updateSensorValues, even
     * collapsed ones, so expanding shows the last known values at once.
     */
    private val sensorValues = mutableMapOf<Sensor, List<Float>>()
    /**
     * Expansion state is kept here rather than in the holder, so it survives recycling and is the
     * gate for both spinner callbacks and value updates.
     */
    private val expandedSensors = mutableSetOf<Sensor>()
    /**
     * TextViews showing each value of an expanded sensor, in value order. It is filled by
     * updateSensorValuesDisplay and cleared on collapse or recycle so stale views are never
     * written to.
     */
    private val valueViews = mutableMapOf<Sensor, List<TextView>>()
    
    // 预设采样速率
    private val samplingRates = listOf(
        SamplingRate("极快 (0ms)", SensorManager.SENSOR_DELAY_FASTEST),
        SamplingRate("游戏 (20ms)", SensorManager.SENSOR_DELAY_GAME),
        SamplingRate("普通 (200ms)", SensorManager.SENSOR_DELAY_NORMAL),
        SamplingRate("界面 (60ms)", SensorManager.SENSOR_DELAY_UI),
        SamplingRate("自定义", -1) // 自定义选项
    )
    
    /**
     * UI changes from updateSensorValues are posted through this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var currentAnimator: ObjectAnimator? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SensorViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sensor, parent, false)
        return SensorViewHolder(view)
    }

    override fun onBindViewHolder(holder: SensorViewHolder, position: Int) {
        val sensor = sensors[position]
        holder.nameTextView.text = sensor.name
        holder.sensorType.text = "类型: ${sensor.stringType}"
        // onViewRecycled reads the sensor from here to drop its cached value views.
        holder.headerLayout.tag = sensor
        // The value rows belong to whichever sensor this holder showed before, so they are cleared
        // before deciding whether to rebuild them.
        holder.sensorValues.removeAllViews()

        // 恢复展开状态
        val isExpanded = expandedSensors.contains(sensor)
        holder.valuesLayout.visibility = if (isExpanded) View.VISIBLE else View.GONE
        // The icon is set directly rather than animated, because a rebind should show the final
        // state without replaying the toggle animation.
        holder.expandIcon.rotation = if (isExpanded) 180f else 0f

        // 设置采样速度选择器
        setupSpinner(holder, sensor)

        // 如果是展开的，显示传感器值
        if (isExpanded) {
            updateSensorValuesDisplay(holder.sensorValues, sensor)
        }

        setupClickListener(holder, sensor)
    }

    /**
     * The spinner's positions match the order of samplingRates: FASTEST, GAME, NORMAL, UI, then
     * custom at CUSTOM_RATE_POSITION.
     */
    private fun setupSpinner(holder: SensorViewHolder, sensor: Sensor) {
        val context = holder.itemView.context
        // Entries show a frequency from frequencyHz, e.g. the GAME entry reads "游戏 (20ms) (50.0
        // Hz)". SENSOR_DELAY_FASTEST has the value 0, so it shows a word instead of 0.0 Hz.
        val rateNames = samplingRates.map { rate ->
            if (rate.delay == -1) {
                rate.name // 自定义选项不显示Hz
            } else {
                val frequency = rate.frequencyHz
                "${rate.name} (${if (rate.delay == 0) "最快速度" else String.format("%.1f Hz", frequency)})"
            }
        }
        
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, rateNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        
        // 移除之前的监听器，防止多次触发
        holder.samplingRateSpinner.onItemSelectedListener = null
        // The listener is cleared before the adapter and selection change. Otherwise the previous
        // listener, which captured the holder's former sensor, would see the restored selection
        // and record it for the wrong sensor.
        holder.samplingRateSpinner.adapter = adapter
        
        // 恢复上次选择的采样率（如果有的话）
        val defaultPosition = 2 // 默认选择"普通(200ms)"
        // Position 2 is the NORMAL entry in samplingRates. A sensor the user never touched starts
        // there, and the spinner does not report that default to onSamplingRateChanged.
        val lastSelectedPosition = spinnerSelections[sensor] ?: defaultPosition
        holder.samplingRateSpinner.setSelection(lastSelectedPosition, false)
        // The custom input row follows the restored choice, not the holder's last sensor.
        holder.customRateLayout.visibility =
            if (lastSelectedPosition == CUSTOM_RATE_POSITION) View.VISIBLE else View.GONE
        
        // 设置监听器
        holder.samplingRateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Every selection is remembered, but the callback only fires for an expanded sensor.
            // Picking a rate on a collapsed row is therefore stored for the next bind but not
            // applied.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // 保存用户选择的位置
                spinnerSelections[sensor] = position
                
                // 处理选择的采样率
                if (expandedSensors.contains(sensor)) { // 仅对展开的传感器执行操作
                    try {
                        // Choosing the custom entry only reveals the input row; no rate is sent
                        // until the apply button is pressed.
                        if (position == CUSTOM_RATE_POSITION) {
                            holder.customRateLayout.visibility = View.VISIBLE
                        } else {
                            holder.customRateLayout.visibility = View.GONE
                            val rate = samplingRates[position]
                            onSamplingRateChanged(sensor, rate.delay)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            
            override fun onNothingSelected(parent: AdapterView<*>?) {
                holder.customRateLayout.visibility = View.GONE
            }
        }
        
        // 自定义采样率应用按钮
        holder.applyCustomRate.setOnClickListener {
            try {
                val customRateText = holder.customRateInput.text.toString()
                // toIntOrNull returns null for blank, non-numeric or out-of-range text, so such
                // input does nothing instead of throwing.
                customRateText.toIntOrNull()?.let { rateMs ->
                    if (rateMs > 0 && rateMs <= Int.MAX_VALUE / 1000) {
                        // Input is in milliseconds and the callback takes microseconds, e.g. "50"
                        // becomes 50000. Zero, negative, non-numeric input and input too large for
                        // microseconds in an Int are ignored.
                        val delayUs = rateMs * 1000
                        onSamplingRateChanged(sensor, delayUs)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace() // 捕获并记录任何解析错误
            }
        }
    }

    /**
     * The listener reads expandedSensors at click time rather than capturing isExpanded at bind
     * time, so repeated taps on the same row keep toggling correctly.
     */
    private fun setupClickListener(holder: SensorViewHolder, sensor: Sensor) {
        holder.headerLayout.setOnClickListener {
            val isExpanded = expandedSensors.contains(sensor)
            
            // 取消之前的动画
            holder.currentAnimator?.cancel()
            
            // 创建新的旋转动画
            val startRotation = if (isExpanded) 180f else 0f
            val endRotation = if (isExpanded) 0f else 180f
            
            // Cancelling the holder's previous animator first means a quick second tap starts from
            // a clean state, not fighting a running rotation. The new animation always runs the
            // full 0° to 180° or 180° to 0° range.
            holder.currentAnimator = ObjectAnimator.ofFloat(holder.expandIcon,
                View.ROTATION, startRotation, endRotation).apply {
                duration = 300
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }
            
            // 更新展开状态
            if (isExpanded) {
                // Dropping the cached views on collapse makes the next expand build fresh rows,
                // because updateSensorValues only writes to expanded sensors.
                expandedSensors.remove(sensor)
                // 清理视图集合，为下次展开做准备
                valueViews.remove(sensor)
            } else {
                expandedSensors.add(sensor)
            }
            
            // 更新UI
            holder.valuesLayout.visibility = if (isExpanded) View.GONE else View.VISIBLE
            
            // 更新传感器监听状态
            onSensorClick(sensor, !isExpanded)
            
            // 如果展开，显示当前值
            if (!isExpanded) {
                // The rows are built after the onSensorClick callback, from whatever reading is
                // already stored, or a single 0 if none has arrived yet.
                updateSensorValuesDisplay(holder.sensorValues, sensor)
            }
        }
    }

    /**
     * Rebuilds one title/value row per reading and records the value TextViews in valueViews so
     * later readings can update them without rebuilding. An empty stored list yields no rows and
     * an empty cache entry.
     */
    private fun updateSensorValuesDisplay(container: LinearLayout, sensor: Sensor) {
        container.removeAllViews()
        // Without a stored reading, a single placeholder value makes the row show "label: 0.000"
        // until data arrives.
        val values = sensorValues[sensor] ?: listOf(0f)
        val context = container.context
        
        // 创建新的视图列表
        val viewList = mutableListOf<TextView>()

        // 传感器类型名称
        val typeName = when (sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> "加速度"
            Sensor.TYPE_MAGNETIC_FIELD -> "磁场"
            Sensor.TYPE_ORIENTATION -> "方向"
            Sensor.TYPE_GYROSCOPE -> "角速度"
            Sensor.TYPE_LIGHT -> "光照"
            Sensor.TYPE_PRESSURE -> "压力"
            Sensor.TYPE_PROXIMITY -> "距离"
            Sensor.TYPE_GRAVITY -> "重力"
            Sensor.TYPE_LINEAR_ACCELERATION -> "线性加速度"
            Sensor.TYPE_ROTATION_VECTOR -> "旋转矢量"
            Sensor.TYPE_RELATIVE_HUMIDITY -> "湿度"
            Sensor.TYPE_AMBIENT_TEMPERATURE -> "温度"
            Sensor.TYPE_GAME_ROTATION_VECTOR -> "游戏旋转矢量"
            Sensor.TYPE_SIGNIFICANT_MOTION -> "显著运动"
            Sensor.TYPE_STEP_DETECTOR -> "步数检测"
            Sensor.TYPE_STEP_COUNTER -> "步数"
            Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> "地磁旋转矢量"
            Sensor.TYPE_HEART_RATE -> "心率"
            else -> "数值"
        }

        // 传感器单位
        val unit = when (sensor.type) {
            Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION -> "m/s²"
            Sensor.TYPE_MAGNETIC_FIELD -> "μT"
            Sensor.TYPE_ORIENTATION -> "°"
            Sensor.TYPE_GYROSCOPE -> "rad/s"
            Sensor.TYPE_LIGHT -> "lux"
            Sensor.TYPE_PRESSURE -> "hPa"
            Sensor.TYPE_PROXIMITY -> "cm"
            Sensor.TYPE_RELATIVE_HUMIDITY -> "%"
            Sensor.TYPE_AMBIENT_TEMPERATURE -> "°C"
            Sensor.TYPE_HEART_RATE -> "bpm"
            else -> ""
        }

        // Only the first three indexes have axis names; other indexes get an empty string.
        fun axisName(idx: Int): String = when (idx) {
            0 -> "X轴"
            1 -> "Y轴"
            2 -> "Z轴"
            else -> ""
        }
        
        // 根据索引得出标签和单位
        fun getProcessedLabelAndUnit(idx: Int): Pair<String, String> = when {
            // Branch order decides labels. Light wins first, and any three-value sensor gets axis
            // labels, including rotation vectors with only three values. Rotation vectors with
            // more values get quaternion labels next, then six-value sensors. For example, a
            // gyroscope reporting six values gives index 4 the label "角速度 偏差 Y轴" in rad/s, since 4
            // − 3 = 1.
            sensor.type == Sensor.TYPE_LIGHT ->
                if (idx == 0) "环境光照强度" to "lux" else "数值 ${idx + 1}" to ""
            values.size == 3 && idx < 3 -> "$typeName ${axisName(idx)}" to unit
            sensor.type in listOf(
                Sensor.TYPE_ROTATION_VECTOR,
                Sensor.TYPE_GAME_ROTATION_VECTOR,
                Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR
            ) -> when (idx) {
                // 旋转矢量的值 [x*sin, y*sin, z*sin, cos, accuracy]
                0 -> "x*sin(θ/2)" to ""
                1 -> "y*sin(θ/2)" to ""
                2 -> "z*sin(θ/2)" to ""
                3 -> "cos(θ/2)" to ""
                4 -> "精度" to ""
                else -> "$typeName ${idx + 1}" to unit
            }
            // 未校准传感器：前三个为未校准值，后三个为偏差
            values.size == 6 && idx < 6 -> when (idx) {
                in 0..2 -> "$typeName 未校准 ${axisName(idx)}" to unit
                else -> "$typeName 偏差 ${axisName(idx - 3)}" to unit
            }
            else -> "$typeName ${if (values.size > 1) (idx + 1).toString() else ""}" to unit
        }

        // 遍历并创建视图
        values.forEachIndexed { index, value ->
            val rowLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // The margin is in pixels, not dp, and is skipped on the first row so the
                    // block starts flush.
                    topMargin = if (index > 0) 8 else 0
                }
            }

            // 调用内部方法获取处理后的标签和单位
            val (labelToShow, unitToShow) = getProcessedLabelAndUnit(index)

            val title = TextView(context).apply {
                text = "$labelToShow${if (unitToShow.isNotEmpty()) " ($unitToShow)" else ""}: "
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }

            val valueText = TextView(context).apply {
                // Values always show three decimals, matching the in-place updates in
                // updateSensorValues.
                text = String.format("%.3f", value)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                viewList.add(this) // 添加到视图列表
            }

            rowLayout.addView(title)
            rowLayout.addView(valueText)
            container.addView(rowLayout)
        }
        
        // 更新存储的视图列表
        valueViews[sensor] = viewList
    }

    override fun getItemCount(): Int = sensors.size

    /**
     * The whole list is rebound. Maps keyed by sensors no longer in the list are not cleared here.
     */
    fun updateSensors(newSensors: List<Sensor>) {
        sensors = newSensors
        notifyDataSetChanged()
    }

    fun updateSensorValues(sensor: Sensor, values: List<Float>) {
        // The map is written on the caller's thread, while the view work below runs later on the
        // main thread.
        sensorValues[sensor] = values
        
        // 仅当传感器展开时才更新显示
        if (expandedSensors.contains(sensor)) {
            handler.post { // 在主线程上执行UI更新
                try {
                    val viewList = valueViews[sensor]
                    
                    // When the number of values differs from the number of cached views, the row
                    // is rebound so updateSensorValuesDisplay can rebuild it with new labels. The
                    // same happens when no views are cached yet, e.g. after recycling.
                    if (viewList == null || viewList.size != values.size) {
                        // 如果视图列表不存在或大小不匹配，则完全重绘
                        // 找到传感器在列表中的位置
                        val position = sensors.indexOf(sensor)
                        // If the sensor is not in the current list, execution falls through to the
                        // in-place update. That update only touches indexes present in both the
                        // views and the values.
                        if (position != -1) {
                            notifyItemChanged(position)
                            return@post // 提前退出，避免执行下面的更新代码
                        }
                    }
                    
                    // 更新现有视图的值
                    viewList?.forEachIndexed { index, textView ->
                        if (index < values.size) {
                            // Each TextView is updated in place, so frequent readings avoid
                            // inflating or laying out new rows.
                            textView.text = String.format("%.3f", values[index])
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace() // 捕获并记录可能的异常
                }
            }
        }
    }

    override fun onViewRecycled(holder: SensorViewHolder) {
        super.onViewRecycled(holder)
        // The tag set in onBindViewHolder identifies which sensor's cached views belong to this
        // holder, so updates stop targeting views that may soon show another sensor.
        val sensor = holder.headerLayout.tag as? Sensor
        if (sensor != null) {
            valueViews.remove(sensor)
        }
    }

    class SensorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val headerLayout: LinearLayout = view.findViewById(R.id.headerLayout)
        val nameTextView: TextView = view.findViewById(R.id.sensorName)
        val valuesLayout: LinearLayout = view.findViewById(R.id.valuesLayout)
        val sensorType: TextView = view.findViewById(R.id.sensorType)
        val sensorValues: LinearLayout = view.findViewById(R.id.sensorValues)
        val expandIcon: ImageView = view.findViewById(R.id.expandIcon)
        val samplingRateSpinner: Spinner = view.findViewById(R.id.samplingRateSpinner)
        val customRateLayout: LinearLayout = view.findViewById(R.id.customRateLayout)
        val customRateInput: EditText = view.findViewById(R.id.customRateInput)
        val applyCustomRate: Button = view.findViewById(R.id.applyCustomRate)
        /**
         * Holds the rotation animator per holder, so a tap can cancel the animation still running
         * on that same icon.
         */
        var currentAnimator: ObjectAnimator? = null
    }
    
    // 存储用户选择的采样率选择器位置
    private val spinnerSelections = mutableMapOf<Sensor, Int>()
    
    data class SamplingRate(val name: String, val delay: Int) {
        // Maps the SensorManager delay constants to fixed rates for display. Any other value is
        // treated as microseconds, e.g. 100000 gives 1000000 / 100000 = 10 Hz.
        val frequencyHz: Float
            get() = when (delay) {
                SensorManager.SENSOR_DELAY_FASTEST -> 0f  // 最快
                SensorManager.SENSOR_DELAY_GAME -> 50f    // 20ms = 50Hz
                SensorManager.SENSOR_DELAY_UI -> 16.67f   // 60ms ≈ 16.67Hz
                // SENSOR_DELAY_200MS is a microsecond delay of 200000, which is also 5 Hz, so it
                // shares the NORMAL label.
                SensorManager.SENSOR_DELAY_NORMAL, SENSOR_DELAY_200MS -> 5f   // 200ms = 5Hz
                else -> 1000000f / delay                  // 微秒转换为频率
            }
    }

    companion object {
        /**
         * Must match the index of the "自定义" entry in samplingRates, which is the last of five.
         */
        const val CUSTOM_RATE_POSITION = 4 // 自定义速率在spinner中的索引
        const val SENSOR_DELAY_200MS = 200000
    }
}
