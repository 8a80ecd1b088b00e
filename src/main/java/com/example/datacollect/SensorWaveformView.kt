/*
 * Draws a scrolling line chart of the most recent sensor samples, with one colored path per axis,
 * a grid, numeric value labels on the left and a legend. The sensor type chosen through
 * setVisualizationSensorType fixes the axis count, the labels, a base value range and one of two
 * auto-ranging modes, and switching type wipes all samples. Each addDataPoint call trims the
 * sample window, adjusts the displayed range toward the current data and requests a redraw. Every
 * drawing step reads the same displayed range, so the labels, grid and lines always agree on the
 * scale.
 */
package com.example.datacollect

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class SensorWaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * ZERO_CENTERED keeps the range symmetric around zero (min = -max); POSITIVE_ONLY follows the
     * data's own min and max and never places the target minimum below 0.
     */
    private enum class RangeMode {
        ZERO_CENTERED,
        POSITIVE_ONLY
    }

    companion object {
        private const val SENSOR_TYPE_ACC = "android.sensor.accelerometer"
        private const val SENSOR_TYPE_GYRO = "android.sensor.gyroscope"
        private const val SENSOR_TYPE_LIGHT = "android.sensor.light"
        private const val SENSOR_TYPE_PRESSURE = "android.sensor.pressure"
        private const val SENSOR_TYPE_MAG = "android.sensor.magnetic_field"
        private const val SENSOR_TYPE_LACC = "android.sensor.linear_acceleration"

        private const val DEFAULT_ABS_LIMIT = 20f
        private const val MAG_ABS_LIMIT = 100f
        private const val MIN_ABS_LIMIT = 1f
        private const val LIGHT_BASE_MAX = 1000f
        private const val PRESSURE_BASE_MIN = 900f
        private const val PRESSURE_BASE_MAX = 1100f
        private const val POSITIVE_MIN_PADDING = 1f
        private const val POSITIVE_PADDING_RATIO = 0.1f
        private const val MIN_VISIBLE_RANGE = 1f
        private const val EXPAND_PADDING_RATIO = 1.15f
        /**
         * A shrink is only considered once the needed span falls below 78% of the shown span,
         * which leaves a dead band so small changes do not make the scale jitter.
         */
        private const val SHRINK_TRIGGER_RATIO = 0.78f
        private const val SHRINK_SMOOTHING = 0.08f
        private const val EXPAND_SMOOTHING = 0.35f
        /**
         * Number of consecutive qualifying samples needed before any shrink step is applied;
         * growing needs no wait.
         */
        private const val SHRINK_STABLE_FRAMES = 12
    }

    // 波形数据
    private val waveformData = mutableListOf<FloatArray>()
    /**
     * Window size: once a 201st sample arrives, the oldest is removed, so at most 200 samples are
     * ever drawn.
     */
    private val maxDataPoints = 200
    
    // 绘制相关
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    // 三个轴的Path
    private val axisPaths = Array(3) { Path() }

    // 颜色 - X轴红色，Y轴绿色，Z轴蓝色
    private val axisColors = intArrayOf(
        0xFFFF0000.toInt(),  // X轴红色
        0xFF00FF00.toInt(),  // Y轴绿色
        0xFF0000FF.toInt()   // Z轴蓝色
    )
    private val colorGrid = 0xFFCCCCCC.toInt()
    private val colorText = 0xFF000000.toInt()
    private var currentSensorType: String = SENSOR_TYPE_ACC

    // 坐标轴范围
    private var currentAxisCount = getAxisCount(currentSensorType)
    private var currentLegendLabels = getLegendLabels(currentSensorType)
    private var currentRangeMode = getRangeMode(currentSensorType)
    private var baseRangeMin = getBaseRangeMin(currentSensorType)
    private var baseRangeMax = getBaseRangeMax(currentSensorType)
    private var displayedRangeMin = baseRangeMin
    private var displayedRangeMax = baseRangeMax
    private val baseChartLeftPadding = 12f
    private val marginBottom = 40f
    private val axisTextSizePx = spToPx(6f)
    private val axisLabelGapPx = dpToPx(6f)
    /**
     * Counts consecutive samples whose target range was small enough to shrink; any expanding or
     * in-band sample resets it to 0.
     */
    private var shrinkStableCounter = 0

    init {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        
        textPaint.color = colorText
        textPaint.textSize = axisTextSizePx
        textPaint.textAlign = Paint.Align.RIGHT
    }

    fun setVisualizationSensorType(sensorType: String) {
        // A blank type falls back to the accelerometer, and any unknown type takes the else
        // branches below: 3 axes, ±20, zero-centered.
        val resolvedType = if (sensorType.isBlank()) SENSOR_TYPE_ACC else sensorType
        currentSensorType = resolvedType
        currentAxisCount = getAxisCount(resolvedType)
        currentLegendLabels = getLegendLabels(resolvedType)
        currentRangeMode = getRangeMode(resolvedType)
        baseRangeMin = getBaseRangeMin(resolvedType)
        baseRangeMax = getBaseRangeMax(resolvedType)
        // Clearing is required: older samples may hold fewer values than the new axis count, and
        // drawWaveform reads values[axis] for every axis. It also resets the displayed range to
        // the new base range.
        clearData()
    }
    
    fun addDataPoint(values: FloatArray) {
        // Each stored sample always has exactly axisCount entries: extra input values are dropped
        // and missing ones stay 0. For example, with 3 axes, an input of size 6 keeps only the
        // first 3, and an input of size 1 becomes [v, 0, 0].
        val expectedSize = max(1, currentAxisCount)
        val normalized = FloatArray(expectedSize)
        values.copyInto(normalized, endIndex = min(expectedSize, values.size))
        waveformData.add(normalized)
        if (waveformData.size > maxDataPoints) {
            waveformData.removeAt(0)
        }
        // The range is updated before invalidate so the next frame already uses the adjusted
        // scale.
        updateDisplayedAxisRange()
        invalidate()
    }
    
    fun clearData() {
        waveformData.clear()
        resetAxisRange()
        invalidate()
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // With no samples nothing is drawn, not even the grid or the labels.
        if (waveformData.isEmpty()) return
        
        // 绘制坐标轴范围
        drawAxisRange(canvas)
        
        // 绘制网格背景
        drawGrid(canvas)
        
        // 绘制波形
        drawWaveform(canvas)
        
        // 绘制图例
        drawLegend(canvas)
    }
    
    private fun drawAxisRange(canvas: Canvas) {
        textPaint.color = colorText
        textPaint.textSize = axisTextSizePx
        textPaint.textAlign = Paint.Align.RIGHT

        val minVal = displayedRangeMin
        val maxVal = displayedRangeMax
        val chartLeft = getChartLeft()

        // 绘制坐标轴标签
        val rows = 10
        // The bottom 40 px are kept free for the legend; the 11 labels sit at the grid-line
        // heights, from maxVal at the top down to minVal.
        val rowHeight = (height - marginBottom) / rows
        val step = (maxVal - minVal) / rows
        
        for (i in 0..rows) {
            val value = maxVal - i * step
            val y = i * rowHeight
            canvas.drawText(formatAxisValue(value), chartLeft - axisLabelGapPx, y + 4f, textPaint)
        }
    }
    
    private fun drawGrid(canvas: Canvas) {
        paint.color = colorGrid
        paint.strokeWidth = 1f
        val chartLeft = getChartLeft()
        
        // 绘制横向网格线
        val rows = 10
        val rowHeight = (height - marginBottom) / rows
        for (i in 0..rows) {
            val y = i * rowHeight
            canvas.drawLine(chartLeft, y, width.toFloat(), y, paint)
        }
        
        // 绘制纵向网格线（时间轴）
        val cols = 5
        if (waveformData.size > cols) {
            // Integer division sets the column count: 200 samples give 40 columns (41 lines), 12
            // samples give 2. With 5 or fewer samples no vertical lines are drawn.
            val colWidth = (width - chartLeft) / (waveformData.size / cols)
            for (i in 0..(waveformData.size / cols)) {
                val x = chartLeft + i * colWidth
                canvas.drawLine(x, 0f, x, height - marginBottom, paint)
            }
        }
    }
    
    private fun drawWaveform(canvas: Canvas) {
        // One point cannot form a line. For two or more, the first sample is placed at chartLeft
        // and the last at the right edge.
        if (waveformData.size < 2) return
        
        val minVal = displayedRangeMin
        val maxVal = displayedRangeMax
        val range = (maxVal - minVal)
        val yScale = (height - marginBottom) / range
        
        val xStep = (width - getChartLeft()) / (waveformData.size - 1).toFloat()
        
        val chartLeft = getChartLeft()
        
        val axisCount = currentAxisCount
        for (axis in 0 until axisCount) {
            axisPaths[axis].reset()
        }
        
        // 移动到起始点
        waveformData[0].let { values ->
            for (axis in 0 until axisCount) {
                val y = mapValueToY(values[axis], minVal, maxVal, yScale)
                axisPaths[axis].moveTo(chartLeft, y)
            }
        }
        
        // 绘制每个点
        for (i in 1 until waveformData.size) {
            val x = chartLeft + i * xStep
            val values = waveformData[i]
            
            for (axis in 0 until axisCount) {
                val y = mapValueToY(values[axis], minVal, maxVal, yScale)
                axisPaths[axis].lineTo(x, y)
            }
        }
        
        // 绘制每个轴的线条
        for (axis in 0 until axisCount) {
            paint.color = axisColors[axis]
            paint.strokeWidth = 2f
            canvas.drawPath(axisPaths[axis], paint)
        }
    }
    
    private fun resetAxisRange() {
        displayedRangeMin = baseRangeMin
        displayedRangeMax = baseRangeMax
        shrinkStableCounter = 0
    }

    private fun updateDisplayedAxisRange() {
        when (currentRangeMode) {
            RangeMode.ZERO_CENTERED -> updateZeroCenteredAxisRange()
            RangeMode.POSITIVE_ONLY -> updatePositiveAxisRange()
        }
    }

    /**
     * Takes the largest absolute value across every axis of every sample in the window; an empty
     * window gives 0.
     */
    private fun computeWindowMaxAbsValue(): Float {
        var maxAbsValue = 0f
        for (sample in waveformData) {
            var sampleMaxAbs = 0f
            for (value in sample) {
                sampleMaxAbs = max(sampleMaxAbs, abs(value))
            }
            if (sampleMaxAbs > maxAbsValue) {
                maxAbsValue = sampleMaxAbs
            }
        }
        return maxAbsValue
    }

    /**
     * Only the first value of each sample is read, which covers the single-axis positive-only
     * sensors. Empty samples are skipped, and if nothing was read the base range is returned.
     */
    private fun computeWindowMinMaxValue(): Pair<Float, Float> {
        var minValue = Float.POSITIVE_INFINITY
        var maxValue = Float.NEGATIVE_INFINITY
        for (sample in waveformData) {
            if (sample.isEmpty()) continue
            val value = sample[0]
            if (value < minValue) minValue = value
            if (value > maxValue) maxValue = value
        }
        if (minValue == Float.POSITIVE_INFINITY || maxValue == Float.NEGATIVE_INFINITY) {
            minValue = baseRangeMin
            maxValue = baseRangeMax
        }
        return minValue to maxValue
    }

    private fun updateZeroCenteredAxisRange() {
        // The target is 115% of the peak absolute value, but never below the base maximum. For
        // example, with the accelerometer (base 20) and a peak of 30, the target is 34.5.
        val targetExtent = max(baseRangeMax, computeWindowMaxAbsValue() * EXPAND_PADDING_RATIO)
            .coerceAtLeast(MIN_ABS_LIMIT)
        val currentExtent = max(abs(displayedRangeMin), abs(displayedRangeMax))

        when {
            targetExtent > currentExtent -> {
                shrinkStableCounter = 0
                // Expansion closes 35% of the gap on each sample: 20 + (34.5 - 20) * 0.35 =
                // 25.075, and it snaps to the exact target once less than 0.5 remains.
                val expandedExtent = lerp(currentExtent, targetExtent, EXPAND_SMOOTHING)
                val snappedExtent = if (targetExtent - expandedExtent < 0.5f) targetExtent else expandedExtent
                displayedRangeMin = -snappedExtent
                displayedRangeMax = snappedExtent
            }
            targetExtent < currentExtent * SHRINK_TRIGGER_RATIO -> {
                shrinkStableCounter += 1
                // Once the counter reaches 12 it is not reset here, so every following qualifying
                // sample shrinks the range again. Each step closes 8% of the gap, and the max()
                // keeps the result from going below the target. For example, 34.5 shrinking toward
                // 20 becomes 33.34.
                if (shrinkStableCounter >= SHRINK_STABLE_FRAMES) {
                    val shrunkExtent = lerp(currentExtent, targetExtent, SHRINK_SMOOTHING)
                        .let { max(targetExtent, it) }
                    displayedRangeMin = -shrunkExtent
                    displayedRangeMax = shrunkExtent
                }
            }
            else -> shrinkStableCounter = 0
        }
    }

    private fun updatePositiveAxisRange() {
        val (windowMin, windowMax) = computeWindowMinMaxValue()
        // Padding is 10% of the data spread, at least 1. For pressure readings of 1000 to 1010,
        // the padding is 1 and the target is 999 to 1011.
        val padding = max((windowMax - windowMin) * POSITIVE_PADDING_RATIO, POSITIVE_MIN_PADDING)
        val targetMin = max(0f, windowMin - padding)
        val targetMax = max(targetMin + MIN_VISIBLE_RANGE, windowMax + padding)
        val currentMin = displayedRangeMin
        val currentMax = displayedRangeMax
        val currentSpan = currentMax - currentMin
        val targetSpan = targetMax - targetMin

        when {
            // Expansion happens if either edge of the target falls outside the shown range, and
            // then both edges move 35% toward the target.
            targetMin < currentMin || targetMax > currentMax -> {
                shrinkStableCounter = 0
                displayedRangeMin = lerp(currentMin, targetMin, EXPAND_SMOOTHING)
                displayedRangeMax = lerp(displayedRangeMax, targetMax, EXPAND_SMOOTHING)
                if (abs(targetMin - displayedRangeMin) < 0.5f) displayedRangeMin = targetMin
                if (abs(targetMax - displayedRangeMax) < 0.5f) displayedRangeMax = targetMax
            }
            // Shrinking compares spans, not edges. For example, with a shown range of 900 to 1100
            // and a target span of 12 (below 156), after 12 samples it becomes 907.92 to 1092.88
            // and keeps narrowing on later samples.
            targetSpan < currentSpan * SHRINK_TRIGGER_RATIO -> {
                shrinkStableCounter += 1
                if (shrinkStableCounter >= SHRINK_STABLE_FRAMES) {
                    displayedRangeMin = lerp(currentMin, targetMin, SHRINK_SMOOTHING)
                    displayedRangeMax = lerp(displayedRangeMax, targetMax, SHRINK_SMOOTHING)
                }
            }
            else -> shrinkStableCounter = 0
        }
    }

    /**
     * Only pressure has its own minimum; every other type, including light, uses the negative of
     * its absolute limit.
     */
    private fun getBaseRangeMin(sensorType: String): Float {
        return when (sensorType) {
            SENSOR_TYPE_PRESSURE -> PRESSURE_BASE_MIN
            else -> -getBaseAbsLimit(sensorType)
        }
    }

    private fun getBaseRangeMax(sensorType: String): Float {
        return when (sensorType) {
            SENSOR_TYPE_LIGHT -> LIGHT_BASE_MAX
            SENSOR_TYPE_PRESSURE -> PRESSURE_BASE_MAX
            else -> getBaseAbsLimit(sensorType)
        }
    }

    private fun getBaseAbsLimit(sensorType: String): Float {
        return when (sensorType) {
            SENSOR_TYPE_MAG -> MAG_ABS_LIMIT
            else -> DEFAULT_ABS_LIMIT
        }
    }

    private fun getRangeMode(sensorType: String): RangeMode {
        return when (sensorType) {
            SENSOR_TYPE_LIGHT, SENSOR_TYPE_PRESSURE -> RangeMode.POSITIVE_ONLY
            else -> RangeMode.ZERO_CENTERED
        }
    }

    private fun getAxisCount(sensorType: String): Int {
        return when (sensorType) {
            SENSOR_TYPE_LIGHT, SENSOR_TYPE_PRESSURE -> 1
            else -> 3
        }
    }

    private fun getLegendLabels(sensorType: String): List<String> {
        return when (sensorType) {
            SENSOR_TYPE_LIGHT -> listOf("Light")
            SENSOR_TYPE_PRESSURE -> listOf("Pressure")
            else -> listOf("X轴", "Y轴", "Z轴")
        }
    }

    private fun mapValueToY(value: Float, minValue: Float, maxValue: Float, yScale: Float): Float {
        // Values outside the shown range are clamped to the top or bottom edge. For example, with
        // height 440 and a range of -20 to 20, yScale is 10; a value of 5 maps to y = 150, and 30
        // maps to y = 0.
        return height - marginBottom - ((value.coerceIn(minValue, maxValue)) - minValue) * yScale
    }

    private fun formatAxisValue(value: Float): String {
        val span = displayedRangeMax - displayedRangeMin
        // A span of 100 or more gives whole numbers, and a smaller span gives one decimal (a span
        // of 200 shows "1000"; a span of 40 shows "12.5").
        return if (span >= 100f) String.format(Locale.US, "%.0f", value) else String.format(Locale.US, "%.1f", value)
    }

    /**
     * The left margin grows with the widest label at the current range, so it can change whenever
     * the range changes. It resets textPaint's size because it measures text with that paint.
     */
    private fun getChartLeft(): Float {
        textPaint.textSize = axisTextSizePx
        return max(baseChartLeftPadding, getMaxAxisLabelWidth() + axisLabelGapPx + dpToPx(2f))
    }

    private fun getMaxAxisLabelWidth(): Float {
        var maxWidth = 0f
        val rows = 10
        val minVal = displayedRangeMin
        val maxVal = displayedRangeMax
        val step = (maxVal - minVal) / rows

        for (i in 0..rows) {
            val value = maxVal - i * step
            val textWidth = textPaint.measureText(formatAxisValue(value))
            if (textWidth > maxWidth) {
                maxWidth = textWidth
            }
        }
        return maxWidth
    }

    private fun spToPx(valueSp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            valueSp,
            resources.displayMetrics
        )
    }

    private fun dpToPx(valueDp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            valueDp,
            resources.displayMetrics
        )
    }
    
    /**
     * The legend sits 20 px above the bottom, inside the band kept free by marginBottom, with one
     * 20 px color stroke and a label every 60 px.
     */
    private fun drawLegend(canvas: Canvas) {
        textPaint.color = colorText
        textPaint.textSize = axisTextSizePx
        textPaint.textAlign = Paint.Align.LEFT
        
        val startX = getChartLeft() + 10f
        val startY = height - 20f
        val spacing = 60f
        
        for (i in 0 until currentAxisCount) {
            val x = startX + i * spacing
            // 绘制颜色标记
            paint.color = axisColors[i]
            paint.strokeWidth = 2f
            canvas.drawLine(x, startY, x + 20f, startY, paint)
            
            // 绘制文字
            textPaint.color = colorText
            canvas.drawText(currentLegendLabels[i], x + 25f, startY + 4f, textPaint)
        }
    }

    /**
     * Linear interpolation: a fraction of 0 returns start, and 1 returns stop.
     */
    private fun lerp(start: Float, stop: Float, fraction: Float): Float {
        return start + (stop - start) * fraction
    }
}
