/*
 * Runs a bound Android service that, once started, reads a JSON sensor list and registers hardware
 * sensor listeners plus an optional timer-driven cellular sampler, passing each reading to a
 * shared SensorDataProcessor. A client binds with a COLLECT_CONFIG extra, calls setCurrentUseCase,
 * then startDataCollect, which goes foreground, takes a partial wake lock, starts the processor
 * and registers the sources. A one-second timer turns per-type event counts into measured rates
 * and hands them to the processor. The processor's isCollecting flag gates the data callbacks and
 * timer ticks, and the three concurrent statistics maps are written from sensor callbacks and
 * timer threads alike.
 */
package com.example.datacollect

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * 传感器数据采集服务
 * 常驻后台，持续采集数据
 */
class SensorDataCollectService : Service() {
    companion object {
        private const val TAG = "SensorDataCollectServiceTag"
        private const val CHANNEL_ID = "sensor_collect_channel"
        /**
         * The same id is passed to startForeground, so the foreground notification is the one
         * posted under this id.
         */
        private const val NOTIFICATION_ID = 1001
    }
    
    /**
     * Read only inside startDataCollect, so a use case set after collection has begun does not
     * reach the running processor.
     */
    private var currentUseCase: String? = null // 当前场景ID
    /**
     * Set from the bind intent and read both by registerSensors and on every frequency tick, so
     * which types get rates follows whatever config is current at tick time.
     */
    private var collectConfig: JSONObject? = null // 当前采集配置
    
    /**
     * In-process clients cast the returned IBinder to this class to call startDataCollect and the
     * other public methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): SensorDataCollectService = this@SensorDataCollectService
    }
    
    private val binder = LocalBinder()
    private lateinit var sensorManager: SensorManager
    private lateinit var sensorDataProcessor: SensorDataProcessor
    private var cellularInfoManager: com.example.networktool.CellularInfoManager? = null
    private var cellularInfoTimer: java.util.Timer? = null
    private val sensorMap = mutableMapOf<String, Sensor>() // sensor_type -> Sensor
    private val sensorEventListeners = mutableMapOf<String, SensorEventListener>() // sensor_type -> listener
    // The timers' threads and the main thread share these three.
    private val sensorDataCount = ConcurrentHashMap<String, Long>() // sensor_type -> 数据条数统计
    private val sensorLastUpdateTime = ConcurrentHashMap<String, Long>() // sensor_type -> 上次更新时间
    private val sensorRealFrequencies = ConcurrentHashMap<String, Double>() // sensor_type -> 真实频率
    private var updateTimer: java.util.Timer? = null // 定时器用于更新实时频率
    
    /**
     * Created lazily on the first start and kept across stops, so a later start can reuse the
     * object when it is no longer held.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service onCreate")
        
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorDataProcessor = SensorDataProcessor.getInstance(this)
        
        createNotificationChannel()
        // 注意：不在这里启动前台服务，而是在startDataCollect时启动
    }
    
    /**
     * A missing extra or unparsable JSON leaves any earlier collectConfig in place; parse errors
     * are only logged.
     */
    override fun onBind(intent: Intent): IBinder {
        Log.d(TAG, "Service onBind")
        intent.getStringExtra("COLLECT_CONFIG")?.let { configJson ->
            try {
                collectConfig = JSONObject(configJson)
            } catch (e: Exception) {
                Log.e(TAG, "解析采集配置失败: ${e.message}", e)
            }
        }
        return binder
    }
    
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Service onDestroy")
        
        // stopDataCollect releases what any start took; it returns early only when nothing was
        // started. The timer and wake lock are released here once more all the same.
        stopDataCollect()
        updateTimer?.cancel()
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Exception) {
        }
    }
    
    /**
     * The channel must exist before startForegroundService builds a notification on CHANNEL_ID;
     * recreating an existing channel with the same id does not add a second one.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "传感器数据采集",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "传感器数据采集服务"
        }
        
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }
    
    private fun startForegroundService() {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Sensor数据采集")
            .setContentText("后台数据持续采集中...")
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .build()
        
        // On recent Android versions the foreground type passed here must be one the manifest
        // declares for this service.
        startForeground(NOTIFICATION_ID, notification,
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    }
    
    /**
     * 注册传感器监听
     */
    private fun registerSensors() {
        // A second start without a stop replaces the listeners and timer of the first.
        unregisterAllSensors()
        val sensorList = collectConfig?.optJSONArray("sensor_list") ?: run {
            Log.e(TAG, "传感器列表为空")
            return
        }
        for (i in 0 until sensorList.length()) {
            try {
                val sensorConfig = sensorList.getJSONObject(i)
                val sensorType = sensorConfig.getString("sensor_type")
                val samplingRate = sensorConfig.getDouble("sampling_rate") // Hz（可以是小数，如0.2Hz表示每5秒1次）
                // The custom cellular entry is polled by a java.util.Timer instead of a
                // SensorManager listener. The interval is 1000 / rate in ms, e.g. 0.2 Hz gives
                // 5000 ms and 2 Hz gives 500 ms; a rate of zero or below falls back to 1000 ms.
                // Its statistics are reset just like a hardware sensor's, and continue skips the
                // hardware lookup.
                if (sensorType == "android.cellular_info") {
                    // 自定义采集（如cellular_info）
                    cellularInfoManager = com.example.networktool.CellularInfoManager(this)
                    // 计算采样间隔(ms)，支持小数频率（如0.2Hz表示每5秒1次）
                    val intervalMs = if (samplingRate > 0.0) {
                        (1000.0 / samplingRate).toLong()
                    } else {
                        1000L
                    }
                    
                    // 取消旧的Timer（如果存在）
                    cellularInfoTimer?.cancel()
                    cellularInfoTimer = java.util.Timer()
                    
                    // 统计初始化
                    sensorDataCount[sensorType] = 0L
                    sensorLastUpdateTime[sensorType] = System.currentTimeMillis()
                    sensorRealFrequencies[sensorType] = 0.0
                    
                    // 只启动一个Timer，按采样间隔定期采集
                    cellularInfoTimer?.schedule(object : java.util.TimerTask() {
                        override fun run() {
                            // Ticks run from the first moment, but nothing is read or counted
                            // until the processor reports collecting.
                            if (!isCollecting()) return
                            try {
                                // A null serving cell skips the tick without counting it; any
                                // exception inside the tick is swallowed so the timer keeps
                                // running.
                                val info = cellularInfoManager?.servingCellInfo ?: return
                                val line = buildCellularLine(info)
                                // Boot-relative nanoseconds keep the stamp independent of
                                // wall-clock changes.
                                val timestamp = android.os.SystemClock.elapsedRealtimeNanos()
                                
                                // 更新统计
                                sensorDataCount.merge(sensorType, 1L) { count, one -> count + one }
                                
                                // 保存数据
                                sensorDataProcessor.saveCustomLineData(sensorType, timestamp, line)
                                
                            } catch (e: Exception) {
                            }
                        }
                    }, 0, intervalMs)
                    
                    Log.d(TAG, "注册自定义采集: $sensorType, 采样率: $samplingRate Hz")
                    continue
                }
                // A type with no matching device sensor is skipped silently and gets no statistics
                // entry.
                val sensor = getSensorByType(sensorType)
                if (sensor != null) {
                    sensorMap[sensorType] = sensor
                    val listener = object : SensorEventListener {
                        override fun onSensorChanged(event: SensorEvent?) {
                            // Null events and events arriving while the processor is not
                            // collecting are dropped before counting.
                            if (event != null && isCollecting()) {
                                handleSensorData(event)
                            }
                        }
                        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                            Log.d(TAG, "传感器精度变化: $sensorType, 精度: $accuracy")
                        }
                    }
                    sensorEventListeners[sensorType] = listener
                    sensorManager.registerListener(
                        listener,
                        sensor,
                        getSensorDelay(samplingRate)
                    )
                    Log.d(TAG, "注册传感器: $sensorType, 采样率: $samplingRate Hz")
                    // 初始化统计
                    sensorDataCount[sensorType] = 0L
                    sensorLastUpdateTime[sensorType] = System.currentTimeMillis()
                    sensorRealFrequencies[sensorType] = 0.0
                }
            } catch (e: Exception) {
                // A malformed entry, such as one missing sensor_type or sampling_rate, is logged
                // here and the loop moves on to the next entry.
                Log.e(TAG, "注册传感器失败: ${e.message}", e)
            }
        }
    }
    
    /**
     * 注销所有传感器监听
     */
    private fun unregisterAllSensors() {
        for ((_, listener) in sensorEventListeners) {
            // Passing only the listener unregisters it from every sensor it was registered for.
            sensorManager.unregisterListener(listener)
        }
        sensorEventListeners.clear()
        sensorMap.clear()
        // Clearing the statistics means the next frequency tick finds no last-update time for a
        // type, so that tick stores no rate and only restarts the window.
        sensorDataCount.clear()
        sensorLastUpdateTime.clear()
        sensorRealFrequencies.clear()
        // 停止自定义采集Timer(java.util.Timer)
        try {
            cellularInfoTimer?.cancel()
        } catch (e: Exception) {
        }
        cellularInfoTimer = null
        // 注销自定义监听器
        try {
            cellularInfoManager?.unregisterListeners()
        } catch (e: Exception) {
        }
        cellularInfoManager = null
    }
    
    /**
     * Matches on stringType, the same string the config uses as sensor_type; if several sensors
     * share it, the first in the system list wins.
     */
    private fun getSensorByType(type: String): Sensor? {
        val sensors = sensorManager.getSensorList(Sensor.TYPE_ALL)
        return sensors.find { it.stringType == type }
    }
    
    /**
     * Returns a sampling period in microseconds, which registerListener accepts in place of a
     * SENSOR_DELAY constant. Example: 50 Hz gives 1_000_000 / 50 = 20000 µs and 0.5 Hz gives
     * 2_000_000 µs. Rates of 0 or below map to SENSOR_DELAY_NORMAL and rates of 1000 Hz or more to
     * SENSOR_DELAY_FASTEST.
     */
    private fun getSensorDelay(samplingRate: Double): Int {
        return when {
            samplingRate <= 0 -> {
                Log.e(TAG, "无效的采样率: $samplingRate")
                SensorManager.SENSOR_DELAY_NORMAL
            }
            samplingRate >= 1000.0 -> {
                Log.e(TAG, "采样率过高: $samplingRate")
                SensorManager.SENSOR_DELAY_FASTEST
            }
            else -> {
                val period = 1_000_000 / samplingRate
                period.toInt()
            }
        }
    }
    
    /**
     * 处理传感器数据
     */
    private fun handleSensorData(event: SensorEvent) {
        // Keying the count by stringType makes it land on the same entry that registerSensors
        // initialised from the config.
        val sensorType = event.sensor.stringType
        
        // 更新数据统计
        sensorDataCount.merge(sensorType, 1L) { count, one -> count + one }
        
        // 调用SensorDataProcessor处理数据（包括过滤逻辑）
        sensorDataProcessor.handleSensorData(event)
    }

    /**
     * The list order is the column layout of each saved cellular line: 17 comma-joined fields. The
     * third column is true when the cell is not in service, and a null operatorNumeric, mcc or mnc
     * becomes an empty field.
     */
    private fun buildCellularLine(info: com.example.networktool.RadioCellInfo): String {
        return listOf(
            info.networkType,
            info.ratType,
            (!info.isInService).toString(),
            info.dataRegState,
            info.roamingType,
            info.channelNumber,
            info.operatorNumeric ?: "",
            info.pci,
            info.freq,
            info.band,
            info.bandwidth,
            info.tac,
            info.cellId,
            info.rsrp,
            info.snr,
            info.mcc ?: "",
            info.mnc ?: ""
        ).joinToString(",")
    }
    
    /**
     * 启动定时器更新实时频率
     */
    private fun startUpdateTimer() {
        // Each tick measures the window since the last reset. Example: 48 events over 1000 ms
        // gives 48.0 Hz. A timer left by an earlier start is cancelled first.
        stopUpdateTimer()
        updateTimer = java.util.Timer()
        updateTimer?.schedule(object : java.util.TimerTask() {
            override fun run() {
                val processor = sensorDataProcessor
                // Ticks do nothing while the processor is idle, so measured rates are neither
                // reset nor pushed.
                if (processor.isCollecting) {
                    val currentTime = System.currentTimeMillis()
                    
                    // 计算每个传感器的真实频率
                    val sensorList = collectConfig?.optJSONArray("sensor_list") ?: run {
                        Log.e(TAG, "传感器列表为空")
                        return
                    }
                    for (i in 0 until sensorList.length()) {
                        try {
                            val sensorConfig = sensorList.getJSONObject(i)
                            val sensorType = sensorConfig.getString("sensor_type")
                            
                            // A type without a recorded start, for example one absent from the
                            // device, gets delta 0 and no rate on its first tick; the window is
                            // then started, and on the next tick, with roughly 1000 ms elapsed and
                            // 0 events, it reports 0.0 Hz.
                            val lastUpdate = sensorLastUpdateTime[sensorType] ?: currentTime
                            val deltaTime = currentTime - lastUpdate
                            
                            // With deltaTime 0 the previous rate, if any, stays in the map.
                            if (deltaTime > 0) {
                                val dataCount = sensorDataCount[sensorType] ?: 0L
                                
                                // 计算真实频率：数据条数 / 时间增量 * 1000（转换为Hz）
                                val realFrequency = (dataCount.toDouble() / deltaTime.toDouble()) * 1000.0
                                sensorRealFrequencies[sensorType] = realFrequency
                            }
                            
                            // 重置统计
                            sensorLastUpdateTime[sensorType] = currentTime
                            sensorDataCount[sensorType] = 0L
                            
                        } catch (e: Exception) {
                            Log.e(TAG, "注册传感器失败: ${e.message}", e)
                        }
                    }
                    
                    // 更新processor中的实时频率
                    processor.updateRealTimeFrequencies(sensorRealFrequencies)
                }
            }
        }, 0, 1000) // 每1秒更新一次
    }
    
    /**
     * 停止定时器
     */
    private fun stopUpdateTimer() {
        updateTimer?.cancel()
        updateTimer = null
    }
    
    /**
     * 开始数据采集
     */
    fun startDataCollect() {
        // The processor's flag guards against re-entry. If startCollection was skipped, a second
        // call registers everything again, in place of what the first registered.
        if (sensorDataProcessor.isCollecting) {
            return
        }
        
        // Going foreground comes before the wake lock, the processor start and the sensor
        // registration. The processor starts only when both the bound config and the use case are
        // set, while sensors and the frequency timer are registered either way.
        Log.d(TAG, "开始数据采集")
        
        // 启动前台服务
        startForegroundService()
        
        // 获取WakeLock防止后台线程被挂起
        if (wakeLock?.isHeld != true) {
            // The tag combines the package name with a fixed suffix, and the lock is partial, so
            // the CPU stays awake while the screen may turn off.
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "${applicationContext.packageName}:SensorCollectWakeLock"
            )
            // The timeout makes the system release the lock by itself after 24 hours if
            // stopDataCollect never runs.
            wakeLock?.acquire(24 * 60 * 60 * 1000L) // 24小时
        }
        
        // 启动SensorDataProcessor采集
        collectConfig?.let { config ->
            currentUseCase?.let { useCase ->
                sensorDataProcessor.startCollection(config, useCase)
            }
        }
        
        // 注册传感器监听
        registerSensors()
        
        // 启动定时器更新实时频率
        startUpdateTimer()
        
        Log.d(TAG, "数据采集已开始")
    }
    
    /**
     * 停止数据采集
     */
    fun stopDataCollect() {
        // A start whose processor did not begin (no use case) still registered sensors and timers.
        if (!sensorDataProcessor.isCollecting && updateTimer == null) {
            return
        }
        
        // The frequency timer is cancelled first so that no further ticks are scheduled while the
        // processor stops and the statistics maps are cleared.
        Log.d(TAG, "停止数据采集")
        
        // 停止定时器
        stopUpdateTimer()
        
        // 停止SensorDataProcessor采集
        sensorDataProcessor.stopCollection()
        
        // 注销所有传感器监听
        unregisterAllSensors()
        
        // 停止前台服务（只移除通知，不停止服务）
        stopForeground(STOP_FOREGROUND_REMOVE)
        
        // 释放WakeLock
        try {
            // The held check avoids releasing a lock that has timed out or was never acquired; any
            // error from release is ignored.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Exception) {
        }
        
        Log.d(TAG, "数据采集已停止")
    }
    
    /**
     * The sensor listeners and the cellular timer use this as their gate, so the processor's
     * state, not this service's, decides whether readings are kept.
     */
    fun isCollecting(): Boolean = sensorDataProcessor.isCollecting
    
    /**
     * Returns the same processor instance the service obtained with getInstance in onCreate.
     */
    fun getSensorDataProcessor(): SensorDataProcessor = sensorDataProcessor
    
    /**
     * 设置当前场景ID
     */
    fun setCurrentUseCase(useCase: String) {
        // Must be called before startDataCollect; without a use case the processor is not started.
        currentUseCase = useCase
    }
}
