/*
 * Hosts a two-tab sensor pager and a toolbar action that starts and stops data recording, with a
 * floating overlay of live readings while the activity is paused. Starting recording needs
 * all-files access and, on Android 13 and later, notification permission. Once both are granted,
 * it starts SensorService in the foreground with a START_RECORDING command and then starts the
 * recorder. Stopping halts the recorder and the service, then lists the returned file paths in a
 * dialog. Callers set the shown sensor through setDisplayedSensor and push readings through
 * updateOverlayData. The showOverlay and hideOverlay methods share overlayView and windowManager,
 * and resuming or destroying the activity removes the overlay.
 */
package com.example.sensorlist

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.example.datacollect.feature.overlay.SimpleOverlayView

class MainSensorListActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout
    private lateinit var sensorDataRecorder: SensorDataRecorder
    private val sensorSamplingRates = mutableMapOf<Int, Int>()
    /**
     * A null value means no sensor is chosen, and then showOverlay does nothing.
     */
    private var currentDisplayedSensor: Sensor? = null

    private var overlayView: SimpleOverlayView? = null
    private var windowManager: WindowManager? = null
    private var overlayParams: WindowManager.LayoutParams? = null
    /**
     * This flag is true between onPause and onResume, and updateOverlayData only forwards values
     * while it is set.
     */
    private var isAppInBackground = false

    companion object {
        /**
         * Both the storage settings screen and the notification permission request use this code,
         * so it is checked in both result callbacks.
         */
        private const val PERMISSION_REQUEST_CODE = 1001
        const val OVERLAY_PERMISSION_REQUEST_CODE = 1002
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_sensorlist)

        // 初始化Toolbar
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        window.statusBarColor = ContextCompat.getColor(this, R.color.primary_color)

        // 初始化ViewPager和TabLayout
        viewPager = findViewById(R.id.viewPager)
        tabLayout = findViewById(R.id.tabLayout)

        sensorDataRecorder = SensorDataRecorder(this)

        val adapter = SensorPagerAdapter(this)
        viewPager.adapter = adapter

        // Position 0 and position 1 get fixed titles, and any other position gets an empty title.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = when (position) {
                0 -> "传感器数据"
                1 -> "传感器信息"
                else -> ""
            }
        }.attach()
    }

    /**
     * Passing null also removes any visible overlay. A non-null sensor shows nothing until the
     * next onPause or updateOverlayData call.
     */
    fun setDisplayedSensor(sensor: Sensor?) {
        currentDisplayedSensor = sensor
        if (sensor == null) {
            hideOverlay()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_toggle_recording -> {
                // Only all-files access is checked here. Without it, the settings screen opens and
                // onActivityResult retries the toggle, and the click counts as handled either way.
                if (checkStoragePermission()) {
                    toggleRecording(item)
                } else {
                    requestStoragePermission()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun checkStoragePermission(): Boolean {
        return Environment.isExternalStorageManager()
    }

    private fun requestStoragePermission() {
        // The per-app all-files access screen is tried first with a package URI. If launching it
        // throws, the general all-files access list opens instead, under the same request code.
        try {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            intent.addCategory("android.intent.category.DEFAULT")
            intent.data = Uri.parse("package:${applicationContext.packageName}")
            startActivityForResult(intent, PERMISSION_REQUEST_CODE)
        } catch (e: Exception) {
            val intent = Intent()
            intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
            startActivityForResult(intent, PERMISSION_REQUEST_CODE)
        }
    }

    // 处理权限请求结果
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Every entry must be granted, and an empty array, as from a cancelled request, counts
            // as denied.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                // 权限已授予，重新尝试开始记录
                val item = toolbar.menu.findItem(R.id.action_toggle_recording)
                toggleRecording(item)
            } else {
                showToast("需要存储权限才能记录数据")
            }
        }
    }

    private fun checkOverlayPermission(): Boolean {
        return Settings.canDrawOverlays(this)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d("MainActivity", "onActivityResult called with requestCode: $requestCode, resultCode: $resultCode")

        // A granted overlay permission only shows the overlay if a sensor is still chosen.
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            if (checkOverlayPermission()) {
                // 权限已授予，显示悬浮窗
                if (currentDisplayedSensor != null) {
                    showOverlay()
                }
            } else {
                // 权限被拒绝
                Toast.makeText(this, "需要悬浮窗权限才能显示数据", Toast.LENGTH_SHORT).show()
            }
        }

        // The resultCode from the settings screen is not used. Access is checked again directly,
        // and if it is granted the toggle runs again.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (checkStoragePermission()) {
                val item = toolbar.menu.findItem(R.id.action_toggle_recording)
                toggleRecording(item)
            } else {
                showToast("需要存储权限才能记录数据")
            }
        }
    }
    /**
     * The recorder's own isRecording state picks the branch, so the same menu item both starts and
     * stops recording. The icon and title swap to match.
     */
    private fun toggleRecording(item: MenuItem) {
        if (sensorDataRecorder.isRecording()) {
            val recordedFiles = sensorDataRecorder.stopRecording()
            item.setIcon(android.R.drawable.ic_media_play)
            item.title = "开始记录"
            val intent = Intent(this, SensorService::class.java)
            stopService(intent)
            showRecordingCompleteDialog(recordedFiles)

        } else {
            // 检查通知权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later, the foreground service needs notification permission,
                // so this call returns without starting the service or the recorder; the grant
                // starts them in onRequestPermissionsResult.
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        PERMISSION_REQUEST_CODE
                    )
                    return
                }
            }
            val intent = Intent(this, SensorService::class.java)
            intent.putExtra("COMMAND", "START_RECORDING")
            // The service starts before the recorder, and the recorder is not started if the
            // notification check returns early.
            startForegroundService(intent)

            sensorDataRecorder.startRecording()
            item.setIcon(android.R.drawable.ic_media_pause)
            item.title = "停止记录"
            showToast("数据记录已开始\n" +
                    "保存位置: ${sensorDataRecorder.getRecordingDirectory()}")
        }
    }

    /**
     * Each recorded path goes on its own line, and an empty list shows a single "no data" line
     * instead.
     */
    private fun showRecordingCompleteDialog(recordedFiles: List<String>) {
        val message = StringBuilder().apply {
            append("数据记录已完成\n")
            append("文件保存在:\n")
            if (recordedFiles.isEmpty()) {
                append("没有记录任何数据\n")
            } else {
                recordedFiles.forEach { filePath ->
                    append("$filePath\n")
                }
            }
        }.toString()

        AlertDialog.Builder(this)
            .setTitle("记录完成")
            .setMessage(message)
            .setPositiveButton("确定", null)
            .show()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Other components get the same recorder instance that the toolbar toggle starts and stops.
     */
    fun getDataRecorder(): SensorDataRecorder {
        return sensorDataRecorder
    }

    // 生命周期方法
    override fun onPause() {
        super.onPause()
        isAppInBackground = true

        // 如果有感应器数据需要显示，且有悬浮窗权限，则显示悬浮窗
        if (currentDisplayedSensor != null && checkOverlayPermission()) {
            showOverlay()
        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing the flag stops updateOverlayData from pushing readings once the activity is
        // visible again.
        isAppInBackground = false

        // 隐藏悬浮窗
        hideOverlay()
    }

    override fun onDestroy() {
        // A finishing activity takes its overlay window with it.
        hideOverlay()
        super.onDestroy()
    }

    // 显示悬浮窗
    private fun showOverlay() {
        if (currentDisplayedSensor == null) {
            return
        }


        // 移除已有的视图
        hideOverlay()

        // 创建悬浮窗
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // A new view is built on each call. The earlier hideOverlay call dropped the previous one,
        // so at most one overlay is added by this method.
        overlayView = SimpleOverlayView(this)

        // 设置悬浮窗参数
        overlayParams = WindowManager.LayoutParams().apply {
            // The width is 160 dp converted to pixels; at density 2.75 it is 440 px.
            width = dpToPx(160)
            height = WindowManager.LayoutParams.WRAP_CONTENT
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            // Without focus, key input still goes to the app underneath. With no layout limits,
            // the window may extend past the screen edges.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            gravity = Gravity.START or Gravity.TOP
            x = 0
            // This offset is in raw pixels, not dp, so its visual distance changes with screen
            // density.
            y = 100 // 距离顶部100px
        }

        // 添加悬浮窗
        overlayView?.let { view ->
            windowManager?.addView(view, overlayParams)
        }
    }

    // 将dp转换为px的辅助函数
    private fun dpToPx(dp: Int): Int {
        // The product is truncated, not rounded; for example, 5 dp at density 1.5 gives 7.5, which
        // becomes 7 px.
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    // 隐藏悬浮窗
    private fun hideOverlay() {
        // The return inside let leaves hideOverlay itself, so a view that is not attached is left
        // in overlayView rather than set to null.
        overlayView?.let { view ->
            try {
                if (!view.isAttachedToWindow) {
                    return
                }
                // If removeView throws IllegalArgumentException, it is logged and overlayView is
                // still cleared below.
                windowManager?.removeView(view)
            } catch (e: IllegalArgumentException) {
                // 视图可能已经被移除
                Log.e("MainActivity", "Error removing overlay view", e)
            }
        }
        overlayView = null
    }

    // 获取当前显示的传感器
    fun getDisplayedSensor(): Sensor? {
        return currentDisplayedSensor
    }

    // 更新悬浮窗数据
    fun updateOverlayData(sensor: Sensor, values: List<Float>) {
        // Readings for any other sensor, or while the activity is in the foreground, are ignored.
        if (sensor == currentDisplayedSensor && isAppInBackground) {
            // 如果overlayView未初始化，则创建它
            if (overlayView == null && checkOverlayPermission()) {
                // The view is created lazily here, only with overlay permission; showOverlay's
                // null check passes because the sensor equals currentDisplayedSensor.
                showOverlay()
            }

            // 从完整名称中提取简短名称（取第一个空格前的部分）
            val fullSensorName = sensor.name
            // Only the text before the first space is kept, so "Acme Accel Sensor" becomes "Acme".
            // Each value is formatted with three decimals in the default locale and paired with an
            // empty label.
            val shortSensorName = fullSensorName.split(" ").firstOrNull() ?: sensor.name

            // 更新悬浮窗数据
            overlayView?.update(shortSensorName, values.map { "" to String.format("%.3f", it) })
        }
    }
}
