/*
 * Lists every sensor the device reports and lets the user switch each one on or off from an
 * expandable list, sending each reading to the adapter, the activity's data recorder and its
 * overlay. Expanding an item registers the sensor through registerListenerWithRate. Collapsing it
 * unregisters the sensor and clears the activity's displayed sensor if that sensor was the one
 * shown. Step sensors first go through an activity-recognition permission request, with the sensor
 * held in pendingSensorForRegistration until the result arrives, and each registration then opens
 * the overlay settings screen if overlays are not allowed. A main-looper handler refreshes the
 * clock text once a second while the fragment is resumed.
 */
package com.example.sensorlist

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The fragment itself is the listener, so one instance receives events for all active sensors, and
 * unregistering one sensor stops only that sensor's events.
 */
class SensorDataFragment : Fragment(), SensorEventListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var timestampText: TextView
    private lateinit var sensorManager: SensorManager
    private lateinit var sensorAdapter: SensorAdapter
    /**
     * Holds the sensors currently registered: handleSamplingRateChange acts only on members, and
     * onDestroyView unregisters each member.
     */
    private val activeSensors = mutableSetOf<Sensor>()
    /**
     * Rates are kept after a sensor is collapsed, so expanding it again reuses the last rate; no
     * entry is ever removed here.
     */
    private val sensorRates = mutableMapOf<Sensor, Int>()  // 存储每个传感器的采样率
    private var currentSensorType: Int = -1
    
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run reposts itself 1000 ms later, so the chain keeps going until onPause removes it;
     * onResume starts it with a plain post, which shows the time at once.
     */
    private val updateTimestampRunnable = object : Runnable {
        override fun run() {
            updateTimestamp()
            handler.postDelayed(this, 1000)
        }
    }

    // 用于跟踪待注册的传感器
    private var pendingSensorForRegistration: Sensor? = null



    companion object {
        private const val TAG = "SensorDataFragment"

        /**
         * Matched in onRequestPermissionsResult to tell this fragment's request apart from others.
         */
        private const val ACTIVITY_RECOGNITION_PERMISSION_REQUEST_CODE = 1001
        // 控制详细日志的开关
        private const val ENABLE_DETAILED_LOGS = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sensor_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        timestampText = view.findViewById(R.id.timestampText)
        // The first callback handles expand and collapse, and the second handles a rate picked in
        // the adapter.
        sensorAdapter = SensorAdapter({ sensor, isExpanded ->
            currentSensorType = sensor.type
            handleSensorClick(sensor, isExpanded)
        }, { sensor, rate ->
            handleSamplingRateChange(sensor, rate)
        })
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = sensorAdapter
        sensorManager = requireContext().getSystemService(SensorManager::class.java)

        // TYPE_ALL returns every sensor on the device, and none of them is registered until the
        // user expands it.
        val sensors = sensorManager.getSensorList(Sensor.TYPE_ALL)
        sensorAdapter.updateSensors(sensors)
    }

    override fun onResume() {
        super.onResume()
        handler.post(updateTimestampRunnable)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(updateTimestampRunnable)
    }

    /**
     * 更新时间戳显示
     */
    private fun updateTimestamp() {
        val currentTimeMillis = System.currentTimeMillis()
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val dateTime = formatter.format(Date(currentTimeMillis))
        // Shows local wall time next to the raw epoch milliseconds it came from.
        timestampText.text = "当前时间: $dateTime ($currentTimeMillis)"
    }

    /**
     * 处理采样率更改
     */
    private fun handleSamplingRateChange(sensor: Sensor, rate: Int) {
        try {
            // A rate picked for an inactive sensor is neither applied nor saved, so expanding that
            // sensor later uses the saved rate or the default.
            if (activeSensors.contains(sensor)) {
                // Unregistering before registering again leaves one registration for the sensor,
                // at the new rate.
                sensorManager.unregisterListener(this, sensor)
                sensorManager.registerListenerWithRate(this, sensor, rate)
                sensorRates[sensor] = rate  // 保存采样率
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 处理传感器点击
     */
    private fun handleSensorClick(sensor: Sensor, isExpanded: Boolean) {
        try {
            if (isExpanded) {
                // 检查传感器类型
                if (sensor.type == Sensor.TYPE_STEP_DETECTOR || sensor.type == Sensor.TYPE_STEP_COUNTER) {
                    // 当需要启用步数传感器时，先检查权限
                    if (!checkActivityRecognitionPermission()) {
                        // Registration waits for the permission result; onRequestPermissionsResult
                        // completes it only if the permission is granted.
                        requestActivityRecognitionPermission(sensor)
                        return
                    }
                }

                // 统一的注册逻辑
                registerSensorAndCheckOverlayPermission(sensor)
            } else {
                sensorManager.unregisterListener(this, sensor)
                activeSensors.remove(sensor)
                // The displayed sensor is cleared only when it is the sensor being turned off, so
                // a different sensor shown by the activity stays.
                if ((activity as? MainSensorListActivity)?.getDisplayedSensor() == sensor) {
                    (activity as? MainSensorListActivity)?.setDisplayedSensor(null)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 注册传感器并检查悬浮窗权限
     */
    private fun registerSensorAndCheckOverlayPermission(sensor: Sensor) {
        // 步伐检测器使用最快速率，其余使用已保存的采样率或默认值
        val rate = when (sensor.type) {
            // The step detector always uses the fastest rate. Other sensors reuse the rate saved
            // by handleSamplingRateChange, or SENSOR_DELAY_200MS when none was saved.
            Sensor.TYPE_STEP_DETECTOR -> SensorManager.SENSOR_DELAY_FASTEST
            else -> sensorRates[sensor] ?: SensorAdapter.SENSOR_DELAY_200MS
        }

        // For example, a sensor with no saved rate gets SENSOR_DELAY_200MS; if the user picked
        // rate r while it was active, expanding it again registers with r. The step detector
        // ignores any saved rate.
        sensorManager.registerListenerWithRate(this, sensor, rate)
        activeSensors.add(sensor)
        (activity as? MainSensorListActivity)?.setDisplayedSensor(sensor)

        // 检查特定传感器是否可用
        if (sensor.type == Sensor.TYPE_STEP_DETECTOR) {
            // This check runs after the registration call and only shows a toast; the sensor has
            // already been added to activeSensors.
            if (sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) == null) {
                Toast.makeText(context, "设备不支持STEP_DETECTOR传感器", Toast.LENGTH_SHORT).show()
            }
        }

        // 检查悬浮窗权限
        checkAndRequestOverlayPermission()
    }
    /**
     * 检查并请求悬浮窗权限
     */
    private fun checkAndRequestOverlayPermission() {
        // Runs after every registration while overlays are not allowed, so each expansion opens
        // the settings screen again.
        if (!Settings.canDrawOverlays(context)) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            intent.data = Uri.parse("package:${requireContext().packageName}")
            // The result returns to onActivityResult, which only reports it with a toast; the
            // sensor stays registered either way.
            startActivityForResult(intent, MainSensorListActivity.OVERLAY_PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * 检查活动识别权限
     */
    private fun checkActivityRecognitionPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACTIVITY_RECOGNITION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 请求活动识别权限
     */
    private fun requestActivityRecognitionPermission(sensor: Sensor) {
        // 保存待注册的传感器
        pendingSensorForRegistration = sensor
        // Only one sensor can wait at a time, so a second request before the result replaces the
        // first pending sensor.
        requestPermissions(
            arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
            ACTIVITY_RECOGNITION_PERMISSION_REQUEST_CODE
        )
    }
    /**
     * 处理权限请求结果
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            ACTIVITY_RECOGNITION_PERMISSION_REQUEST_CODE -> {
                // An empty result, as from a cancelled request, is treated as a denial and drops
                // the pending sensor.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "已获得活动识别权限", Toast.LENGTH_SHORT).show()
                    // 注册之前因缺少权限而未注册的传感器
                    pendingSensorForRegistration?.let { sensor ->
                        registerSensorAndCheckOverlayPermission(sensor)
                        pendingSensorForRegistration = null
                    }
                } else {
                    Toast.makeText(context, "需要活动识别权限才能使用步数传感器", Toast.LENGTH_LONG).show()
                    pendingSensorForRegistration = null
                }
            }
        }
    }


    /**
     * 处理悬浮窗权限设置页的返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MainSensorListActivity.OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Settings.canDrawOverlays(context)) {
                Toast.makeText(context, "已获得悬浮窗权限", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "需要悬浮窗权限才能显示传感器数据", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        try {
            // toList copies the values into a new list, and that one list goes to the adapter, the
            // recorder and the overlay.
            val values = event.values.toList()
            // 直接更新UI
            sensorAdapter.updateSensorValues(event.sensor, values)

            (activity as? MainSensorListActivity)?.let { mainActivity ->
                mainActivity.getDataRecorder().recordData(event.sensor, values, event.timestamp)
                // Each event goes to the adapter, the recorder and the overlay, all
                // on the thread that delivers sensor events.
                mainActivity.updateOverlayData(event.sensor, values)
            }
        } catch (e: Exception) {
            // If the adapter or the recorder throws, the later consumers miss this event, and the
            // next event is handled as usual.
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Each sensor still active is unregistered so events stop once the view is gone;
        // activeSensors itself keeps its entries.
        activeSensors.forEach { sensor ->
            sensorManager.unregisterListener(this, sensor)
        }
    }

    /**
     * Accuracy changes are ignored, and readings are passed on whatever their accuracy.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
