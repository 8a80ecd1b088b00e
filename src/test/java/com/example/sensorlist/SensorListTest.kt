/*
 * Robolectric tests for the sensor list screen and its recording, permission and overlay paths.
 * setUp adds three shadow sensors to the shadow SensorManager and allows overlays, then builds
 * MainSensorListActivity, so both tabs list those sensors. Tests expand rows to register the data
 * fragment as a listener, push synthetic SensorEvents through the shadow manager, and read back
 * rendered text, CSV files, started services, permission requests and windows added to the window
 * manager. Rows are located by their index in the SensorManager's list, so the adapter order must
 * match the registration order.
 */
package com.example.sensorlist

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.example.datacollect.feature.overlay.SimpleOverlayView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SensorListTest {

    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(SensorManager::class.java)
    private lateinit var accelerometer: Sensor
    private lateinit var light: Sensor
    private lateinit var stepCounter: Sensor
    private lateinit var controller: ActivityController<MainSensorListActivity>
    private lateinit var activity: MainSensorListActivity

    @Before
    fun setUp() {
        // Registration order sets getSensorList order, which row() uses as the adapter position:
        // accelerometer 0, light 1, step counter 2.
        accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER, "BMI160 Accelerometer")
        light = addSensor(Sensor.TYPE_LIGHT, "TMD Light")
        stepCounter = addSensor(Sensor.TYPE_STEP_COUNTER, "Step Counter")
        // Overlays are allowed by default; the overlay test switches this off and on again.
        ShadowSettings.setCanDrawOverlays(true)
        controller = Robolectric.buildActivity(MainSensorListActivity::class.java).setup()
        activity = controller.get()
        idle()
    }

    private fun addSensor(type: Int, name: String): Sensor {
        return ShadowSensor.newInstance(type).also {
            shadowOf(it).setName(name)
            shadowOf(sensorManager).addSensor(it)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * single() fails unless exactly one SensorDataFragment is attached.
     */
    private fun dataFragment() = activity.supportFragmentManager.fragments.filterIsInstance<SensorDataFragment>().single()

    private fun row(sensor: Sensor): View {
        val list = dataFragment().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val position = sensorManager.getSensorList(Sensor.TYPE_ALL).indexOf(sensor)
        // The !! fails when the row has no view holder, for instance when it is not laid out.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun toggle(sensor: Sensor) {
        // A header click toggles whether the row is expanded, and expanding or collapsing changes
        // the listener registration.
        row(sensor).findViewById<View>(R.id.headerLayout).performClick()
        idle()
    }

    private fun send(sensor: Sensor, vararg values: Float, timestamp: Long = 1L) {
        // Delivers the event only to listeners registered for that sensor, with the given
        // timestamp or 1 by default.
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestamp).build(),
            sensor
        )
        idle()
    }

    private fun shownValues(sensor: Sensor): String {
        val container = row(sensor).findViewById<LinearLayout>(R.id.sensorValues)
        // Each child of the values container is one line; its TextViews are joined with no
        // separator, and the lines are joined with newlines.
        return (0 until container.childCount).joinToString("\n") { index ->
            val line = container.getChildAt(index) as ViewGroup
            (0 until line.childCount).joinToString("") { (line.getChildAt(it) as TextView).text }
        }
    }

    private fun clickRecording() {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_toggle_recording, 0)
        idle()
    }

    private fun setAllFilesAccess(mode: Int) {
        // Registers a primary external volume and sets the MANAGE_EXTERNAL_STORAGE app-op for this
        // app, which is how all-files access is granted or denied here.
        ShadowEnvironment.addExternalDir("primary")
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.packageName, mode)
    }

    @Test
    fun expandingRegistersAndShowsLabelledValuesCollapsingUnregisters() {
        val fragment = dataFragment()
        toggle(accelerometer)
        // The fragment itself is the listener that expanding registers.
        assertTrue(shadowOf(sensorManager).hasListener(fragment, accelerometer))
        assertEquals(accelerometer, activity.getDisplayedSensor())

        send(accelerometer, 1f, 2f, 3f)
        // Each axis gets its own label line, with the value formatted to three decimals: 1f
        // becomes 1.000.
        assertEquals("加速度 X轴 (m/s²): 1.000\n加速度 Y轴 (m/s²): 2.000\n加速度 Z轴 (m/s²): 3.000", shownValues(accelerometer))
        send(accelerometer, 4f, 5f, 6f)
        assertTrue(shownValues(accelerometer).startsWith("加速度 X轴 (m/s²): 4.000"))

        toggle(light)
        send(light, 120f)
        assertEquals("环境光照强度 (lux): 120.000", shownValues(light))

        toggle(accelerometer)
        // Collapsing unregisters only that sensor; light stays registered and the accelerometer's
        // values are hidden.
        assertFalse(shadowOf(sensorManager).hasListener(fragment, accelerometer))
        assertTrue(shadowOf(sensorManager).hasListener(fragment, light))
        assertEquals(View.GONE, row(accelerometer).findViewById<View>(R.id.valuesLayout).visibility)
    }

    @Test
    fun headerClockTicksEverySecond() {
        val clock = dataFragment().requireView().findViewById<TextView>(R.id.timestampText)
        repeat(2) {
            assertTrue(clock.text.startsWith("当前时间: "))
            // The text is blanked so that the next check sees only what a later one-second tick
            // wrote.
            clock.text = ""
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        assertTrue(clock.text.startsWith("当前时间: "))
    }

    @Test
    fun stepSensorRegistersOnlyAfterActivityRecognitionIsGranted() {
        val fragment = dataFragment()
        toggle(stepCounter)
        // Expanding the step counter first requests activity recognition and does not register
        // until the result arrives.
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertFalse(shadowOf(sensorManager).hasListener(fragment, stepCounter))

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // Reports the grant with the same request code the activity used, which the activity needs
        // in order to register the listener.
        activity.onRequestPermissionsResult(
            shadowOf(activity).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
            intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertTrue(shadowOf(sensorManager).hasListener(fragment, stepCounter))
    }

    @Test
    fun samplingRateChoicesReRegisterTheExpandedSensor() {
        val fragment = dataFragment()
        toggle(accelerometer)
        val spinner = row(accelerometer).findViewById<Spinner>(R.id.samplingRateSpinner)
        // Choosing a preset rate keeps the expanded sensor registered.
        spinner.setSelection(1)
        idle()
        assertTrue(shadowOf(sensorManager).hasListener(fragment, accelerometer))

        // The custom position reveals the input field and apply button.
        spinner.setSelection(SensorAdapter.CUSTOM_RATE_POSITION)
        idle()
        val customRate = row(accelerometer).findViewById<View>(R.id.customRateLayout)
        assertEquals(View.VISIBLE, customRate.visibility)
        customRate.findViewById<EditText>(R.id.customRateInput).setText("50")
        customRate.findViewById<Button>(R.id.applyCustomRate).performClick()
        assertTrue(shadowOf(sensorManager).hasListener(fragment, accelerometer))
    }

    @Test
    fun customRateIsAppliedInMicrosecondsAndBadInputIsIgnored() {
        val changes = mutableListOf<Pair<Sensor, Int>>()
        // A standalone adapter whose second callback records each rate change; it is measured and
        // laid out by hand at 480 by 800 so that holder 0 exists.
        val adapter = SensorAdapter({ _, _ -> }, { sensor, rate -> changes += sensor to rate })
        val list = RecyclerView(activity).apply {
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
            this.adapter = adapter
        }
        adapter.updateSensors(listOf(accelerometer))
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val item = list.findViewHolderForAdapterPosition(0)!!.itemView
        val input = item.findViewById<EditText>(R.id.customRateInput)
        val apply = item.findViewById<Button>(R.id.applyCustomRate)
        // Zero, a negative number, text that is not a number and an empty field are all rejected
        // without calling back.
        for (text in listOf("0", "-20", "abc", "")) {
            input.setText(text)
            apply.performClick()
        }
        assertTrue(changes.isEmpty())
        input.setText("50")
        apply.performClick()
        // The input is multiplied by 1000, so 50 arrives as 50_000 microseconds.
        assertEquals(listOf(accelerometer to 50_000), changes)

        // A preset reaches the callback only while the sensor is expanded, as its SENSOR_DELAY code.
        val spinner = item.findViewById<Spinner>(R.id.samplingRateSpinner)
        spinner.setSelection(1)
        idle()
        // The row is still collapsed, so the preset change produced no callback.
        assertEquals(1, changes.size)
        item.findViewById<View>(R.id.headerLayout).performClick()
        spinner.setSelection(0)
        idle()
        // Once expanded, position 0 maps to SENSOR_DELAY_FASTEST.
        assertEquals(accelerometer to SensorManager.SENSOR_DELAY_FASTEST, changes.last())
    }

    @Test
    fun infoTabListsEverySensorWithItsProperties() {
        // Switching ViewPager2 to page 1 creates the info fragment.
        activity.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).currentItem = 1
        idle()
        val info = activity.supportFragmentManager.fragments.filterIsInstance<SensorInfoFragment>().single()
        val list = info.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(3, list.adapter!!.itemCount)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("BMI160 Accelerometer", first.findViewById<TextView>(R.id.sensorName).text)
        // The info text uses the sensor's string type, which is android.sensor.accelerometer for
        // this sensor.
        assertTrue(first.findViewById<TextView>(R.id.sensorInfo).text.contains("类型: android.sensor.accelerometer"))
    }

    @Test
    fun recordingWritesCsvRowsOfExpandedSensorsAndListsTheFiles() {
        // Recording needs both all-files access and notification permission; the sensor must be
        // expanded to be recorded.
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        toggle(accelerometer)
        clickRecording()

        val started = shadowOf(app).nextStartedService
        assertEquals(SensorService::class.java.name, started.component!!.className)
        assertEquals("START_RECORDING", started.getStringExtra("COMMAND"))
        // Robolectric does not create the service itself, so it is built from the captured intent
        // and started to check that it goes foreground.
        val service = Robolectric.buildService(SensorService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)

        // Timestamps 100 and 200 are written as the last CSV column.
        send(accelerometer, 1f, 2f, 3f, timestamp = 100L)
        send(accelerometer, 4f, 5f, 6f, timestamp = 200L)
        // A second click stops the service and shows a dialog whose message lists the saved file
        // paths.
        clickRecording()

        assertEquals(SensorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // single() requires exactly one CSV path, one file per recorded sensor.
        val path = message.lines().single { it.endsWith(".csv") }
        val file = File(path)
        assertEquals(File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "SensorData"), file.parentFile)
        val lines = file.readLines()
        assertEquals("时间,X轴加速度(m/s²),Y轴加速度(m/s²),Z轴加速度(m/s²),时间戳", lines[0])
        // Rows end with the axis values written as floats and the raw event timestamp.
        assertTrue(lines[1].endsWith(",1.0,2.0,3.0,100"))
        assertTrue(lines[2].endsWith(",4.0,5.0,6.0,200"))

        // Rotation vectors get a header column for each of their values.
        val recorder = SensorDataRecorder(app)
        recorder.startRecording()
        for ((type, count) in listOf(Sensor.TYPE_ROTATION_VECTOR to 5, Sensor.TYPE_GAME_ROTATION_VECTOR to 4, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR to 5)) {
            val sensor = ShadowSensor.newInstance(type).also { shadowOf(it).setName("Vector $type") }
            recorder.recordData(sensor, List(count) { 0.5f }, 1L)
        }
        for (recorded in recorder.stopRecording()) {
            // Destructuring takes the first two lines, the header and the only data row.
            val (header, row) = File(recorded).readLines()
            assertEquals(header, header.split(",").size, row.split(",").size)
        }
    }

    @Test
    fun recordingWithoutAllFilesAccessOpensTheSettingsScreen() {
        setAllFilesAccess(AppOpsManager.MODE_ERRORED)
        clickRecording()
        // Without access, the settings screen is opened and no recording service starts.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun recordingAsksForNotificationPermissionFirst() {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        clickRecording()
        // With notifications denied, the permission request comes first and no service starts.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun overlayShowsTheDisplayedSensorWhilePausedAndGoesOnResume() {
        // The shadow window manager exposes the views added as windows, which is where the overlay
        // appears.
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        toggle(accelerometer)
        controller.pause()
        send(accelerometer, 1f, 2f, 3f)
        // After pause, an event for the displayed sensor adds one overlay showing the name
        // shortened to "BMI160" and one value per line.
        val overlay = windowManager.views.filterIsInstance<SimpleOverlayView>().single()
        val texts = (0 until overlay.childCount).map { (overlay.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("BMI160", "1.000\n2.000\n3.000"), texts)

        controller.resume()
        // Resuming removes the overlay window.
        assertTrue(windowManager.views.none { it is SimpleOverlayView })

        // Without overlay permission no window is added, and a finishing activity removes its own.
        ShadowSettings.setCanDrawOverlays(false)
        controller.pause()
        send(accelerometer, 1f, 2f, 3f)
        assertTrue(windowManager.views.none { it is SimpleOverlayView })
        ShadowSettings.setCanDrawOverlays(true)
        controller.resume().pause()
        idle()
        // Pausing again with permission gives exactly one overlay even without a new event, so no
        // duplicate window is added.
        assertEquals(1, windowManager.views.count { it is SimpleOverlayView })
        controller.stop().destroy()
        // Stopping and destroying the activity removes its overlay.
        assertTrue(windowManager.views.none { it is SimpleOverlayView })
    }
}
