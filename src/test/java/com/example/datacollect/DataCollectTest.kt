/*
 * Robolectric tests that drive the collection screen, the processor, the service and the overlay
 * feature through shadows. setUp clears the processor singleton by reflection and registers shadow
 * sensors. It then grants every runtime permission, creates the service, and registers its binder
 * so the activity's bindService gets this very instance. send converts millisecond timestamps to
 * nanoseconds and idles the main looper, so runOnUiThread posts run before the assertions. waitFor
 * polls for work done on the service's own timers, and tearDown stops any run so its files are
 * closed.
 */
package com.example.datacollect

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.example.datacollect.feature.overlay.SimpleOverlayView
import com.example.filemanager.FileManager
import com.example.sensorlist.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataCollectTest {

    /**
     * The Robolectric application, shared as context by the activity, the service and the file
     * checks.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(SensorManager::class.java)
    private lateinit var accelerometer: Sensor
    private lateinit var light: Sensor
    private lateinit var har: Sensor
    private lateinit var service: SensorDataCollectService
    private lateinit var activity: MainDataCollectActivity

    @Before
    fun setUp() {
        // One processor per process: each test's process starts without one.
        ReflectionHelpers.setStaticField(SensorDataProcessor::class.java, "instance", null)
        accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER)
        light = addSensor(Sensor.TYPE_LIGHT)
        // The processor files events by stringType, so this shadow sensor gets its string type
        // written into the mStringType field directly.
        har = addSensor(65600).also { ReflectionHelpers.setField(it, "mStringType", "qti.sensor.oem_har_v2_detect") }
        // All four permissions the activity asks for, so onCreate requests none and a start passes
        // the fine location check.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS
        )
        // The activity binds the service with the config from the asset, as here.
        val config = app.assets.open("collect_config.json").bufferedReader().use { it.readText() }
        service = Robolectric.buildService(SensorDataCollectService::class.java).create().get()
        // onBind is called directly with the same COLLECT_CONFIG extra the activity sends.
        val binder = service.onBind(Intent(app, SensorDataCollectService::class.java).putExtra("COLLECT_CONFIG", config))
        // After this, the activity's bindService hands back this binder and does not create a
        // second service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SensorDataCollectService::class.java), binder)
        // setup runs create, start and resume, so bindService is called here.
        activity = Robolectric.buildActivity(MainDataCollectActivity::class.java).setup().get()
        // Delivers the queued onServiceConnected, which hooks the processor callbacks.
        idle()
    }

    @After
    fun tearDown() {
        // Closes the run's writers if a test left collection on.
        service.stopDataCollect()
    }

    private fun addSensor(type: Int): Sensor = ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Timestamps are given in milliseconds and multiplied by 1_000_000. For example, 19 becomes
     * 19000000 ns, as lines[1] below expects.
     */
    private fun send(sensor: Sensor, timestampMs: Long, vararg values: Float) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestampMs * 1_000_000).build(),
            sensor
        )
        idle()
    }

    /**
     * Types the use case and clicks start. A blank use case is refused with a toast.
     */
    private fun startCollecting(useCase: String) {
        activity.findViewById<EditText>(R.id.editText_usecase_id).setText(useCase)
        activity.findViewById<Button>(R.id.button_start_collect).performClick()
        idle()
    }

    private fun stopCollecting() {
        activity.findViewById<Button>(R.id.button_start_collect).performClick()
        idle()
    }

    /** A run's folder under the app's external files dir: the use case and the start time. */
    private fun runDirectory(useCase: String): File =
        app.getExternalFilesDir(null)!!.listFiles()!!.single { it.name.startsWith("${useCase}_") }

    /**
     * Gives up after 5 seconds without failing, so each caller asserts afterwards.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }
    }

    @Test
    fun collectionRunFiltersByRateWritesFilesAndShowsFrequencies() {
        // Spaces are trimmed to empty, so the start is refused.
        startCollecting("   ")
        assertEquals("请输入用例ID", ShadowToast.getTextOfLatestToast())
        assertFalse(service.isCollecting())

        startCollecting("walk01")
        assertTrue(service.isCollecting())
        // A start registers a listener for the accelerometer with the shadow sensor manager.
        assertTrue(shadowOf(sensorManager).listeners.any { shadowOf(sensorManager).hasListener(it, accelerometer) })
        assertEquals("停止采集", activity.findViewById<Button>(R.id.button_start_collect).text)

        // The frequency window starts at the first tick of the service's timer.
        val frequencyText = activity.findViewById<TextView>(R.id.textView_real_time_freq)
        waitFor { frequencyText.text.contains("android.sensor.accelerometer") }
        // At 50 Hz a stream with jitter (gaps of 19 and 21 ms) keeps all its events and a 100 Hz
        // stream about half; light at 5 Hz drops an event more than 100 ms before its slot.
        val jittered = LongArray(100) { it * 20L - it % 2 }
        // The second block is 10 ms apart at a 20 ms period. 10000 is kept (due 10020), 10010 is
        // kept because it is not below 10020 - 10, and 10020 is dropped (below 10040 - 10). After
        // that every 20 ms from 10030 is kept, 51 in all.
        for (ms in jittered + LongArray(100) { 10_000 + it * 10L }) send(accelerometer, ms, ms.toFloat(), 0f, 9.8f)
        // With a 200 ms period, 0 is kept (next due 200), 90 falls below 200 - 100 and is dropped,
        // and 200 is kept.
        for (ms in longArrayOf(0, 90, 200)) send(light, ms, 300f)

        // 3.0 Hz equals the three light events sent, not the two kept, so the frequencies count
        // events before the rate filter.
        waitFor { frequencyText.text.contains("android.sensor.light: 3.0 Hz") }
        assertTrue(frequencyText.text.toString(), frequencyText.text.contains("android.sensor.light: 3.0 Hz"))

        stopCollecting()
        assertFalse(service.isCollecting())
        val directory = runDirectory("walk01")
        val lines = File(directory, "android.sensor.accelerometer.csv").readLines()
        // lines[0] is the 0 ms event, so lines[1] is the 19 ms one. The file has no header line.
        assertEquals("19000000,19.0,0.0,9.8", lines[1])
        val keptMs = lines.map { it.substringBefore(',').toLong() / 1_000_000 }
        // Each jittered event is kept. For example, 19 is not below due 20 - 10, and the next due
        // becomes max(20, 19) + 20 = 40.
        assertEquals(jittered.toList(), keptMs.filter { it < 10_000 })
        assertTrue(keptMs.toString(), keptMs.count { it >= 10_000 } in 49..51)
        assertEquals(listOf("0,300.0", "200000000,300.0"), File(directory, "android.sensor.light.csv").readLines())
        // The file manager lists the run's folder.
        assertTrue(FileManager(app).getFilesInDirectory(app.getExternalFilesDir(null)).any { it.name == directory.name && it.isDirectory })
    }

    @Test
    fun processorDropsUnlistedTypesAndClosesItsFiles() {
        // The service's processor, the same singleton the tests drive directly.
        val processor = service.getSensorDataProcessor()
        val handed = mutableListOf<SensorData>()
        processor.onSensorData = { handed += it }
        // Only light is listed, with rate 0, so its interval is 0.
        val config = JSONObject("""{"sensor_list":[{"sensor_type":"android.sensor.light","sampling_rate":0}]}""")
        processor.startCollection(config, "rules")
        // Accelerometer is not listed, so no writer exists and the event is dropped without a file
        // or a callback.
        processor.handleSensorData(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(1f, 2f, 3f)).setTimestamp(1).build())
        // A rate of 0 sets no minimum gap.
        processor.handleSensorData(SensorEventBuilder.newBuilder().setSensor(light).setValues(floatArrayOf(5f)).setTimestamp(1).build())
        // Same timestamp again: the due time is 1 + 0, and 1 is not below 1 - 0, so the event is
        // kept.
        processor.handleSensorData(SensorEventBuilder.newBuilder().setSensor(light).setValues(floatArrayOf(6f)).setTimestamp(1).build())
        processor.stopCollection()
        // Ignored because collection has stopped.
        processor.saveCustomLineData("android.sensor.light", 9, "late")

        assertEquals(listOf("android.sensor.light", "android.sensor.light"), handed.map { it.sensorStringType })
        assertEquals(listOf("android.sensor.light.csv"), runDirectory("rules").list()!!.toList())
        assertEquals(listOf("1,5.0", "1,6.0"), File(runDirectory("rules"), "android.sensor.light.csv").readLines())
    }

    @Test
    fun aStartWithoutAUseCaseReleasesItsSensorsWhenTheServiceEnds() {
        // With no use case set, the start leaves isCollecting false, yet sensor listeners are
        // already registered.
        service.startDataCollect()
        assertFalse(service.isCollecting())
        assertTrue(shadowOf(sensorManager).listeners.isNotEmpty())
        // onDestroy alone must unregister them.
        service.onDestroy()
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
    }

    @Test
    fun cellularInfoIsPolledIntoSeventeenColumnLines() {
        val cell = CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(
            CellIdentityLteBuilder.newBuilder().setPci(123).setEarfcn(1850).setTac(4567).setCi(890123)
                .setBands(intArrayOf(3)).setMcc("460").setMnc("01").build()
        ).build()
        // A neighbour NR cell ranks above LTE, but the registered cell is the serving one.
        val neighbour = CellInfoNrBuilder.newBuilder().setRegistered(false).setCellIdentity(
            CellIdentityNrBuilder.newBuilder().setPci(7).setNrarfcn(630000).setTac(1).setNci(2).build()
        ).build()
        // The neighbour is listed first, so the registered cell has to be picked over list order.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setAllCellInfo(listOf(neighbour, cell))

        startCollecting("cell01")
        val file = File(runDirectory("cell01"), "android.cellular_info.csv")
        // A counted poll shows in the frequencies; its line is saved right after.
        waitFor { (service.getSensorDataProcessor().realTimeFrequencies["android.cellular_info"] ?: 0.0) > 0.0 }
        // Gives the poll's line time to be written after its count shows up.
        Thread.sleep(100)
        stopCollecting()

        // Drops the timestamp column and keeps the 17 data columns.
        val columns = file.readLines().first().split(",").drop(1)
        assertEquals(17, columns.size)
        // pci, freq, band, tac, cell id, mcc, mnc in their columns; ratType 3 is LTE.
        assertEquals(listOf("123", "1850", "3"), columns.subList(7, 10))
        assertEquals(listOf("4567", "890123"), columns.subList(11, 13))
        assertEquals(listOf("460", "01"), columns.subList(15, 17))
        assertEquals("3", columns[1])
    }

    @Test
    fun waveformReceivesTheChosenSensorTypeOnly() {
        val waveform = activity.findViewById<SensorWaveformView>(R.id.sensorWaveformView)
        // The waveform's buffered samples, read by reflection.
        fun samples() = ReflectionHelpers.getField<List<FloatArray>>(waveform, "waveformData")
        startCollecting("wave01")
        send(accelerometer, 0, 1f, 2f, 3f)
        send(light, 0, 300f)
        // The light event is left out, so the initial spinner selection is the accelerometer.
        assertEquals(listOf(1f, 2f, 3f), samples().single().toList())

        val spinner = activity.findViewById<Spinner>(R.id.spinner_visual_sensor)
        // Selects the light entry by matching the item text, whatever its position in the config.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == "android.sensor.light" })
        idle()
        // Changing the type clears the samples already drawn.
        assertTrue(samples().isEmpty())
        send(accelerometer, 100, 1f, 2f, 3f)
        // 400 ms is past light's 200 ms due time, so the event is kept and reaches the waveform.
        send(light, 400, 310f)
        assertEquals(listOf(310f), samples().single().toList())
    }

    @Test
    fun floatingButtonAsksForOverlayPermissionThenTogglesTheHarOverlay() {
        val floating = activity.findViewById<Button>(R.id.button_floating)
        // Visible, so the config yields a primary action.
        assertEquals(View.VISIBLE, floating.visibility)
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        fun overlay() = windowManager.views.filterIsInstance<SimpleOverlayView>().singleOrNull()

        ShadowSettings.setCanDrawOverlays(false)
        floating.performClick()
        // Without the grant, the click opens the overlay permission settings and adds no overlay.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertEquals("请先授予悬浮窗权限", ShadowToast.getTextOfLatestToast())
        assertEquals(null, overlay())

        ShadowSettings.setCanDrawOverlays(true)
        floating.performClick()
        assertTrue(overlayText(overlay()!!).contains("等待上报"))

        startCollecting("har01")
        // Codes 3, 4, 1 and 5 are sent at 0, 1000, 2000 and 3000 ms. The overlay's lines are
        // compared after their first space.
        for ((second, code) in listOf(3f, 4f, 1f, 5f).withIndex()) send(har, second * 1000L, code)
        val lines = overlayText(overlay()!!).lines()
        assertEquals(listOf("自行车 5", "绝对静止 1", "跑步 4"), lines.map { it.substringAfter(' ') })

        // A double tap brings the collection screen to the front.
        repeat(2) { tap(overlay()!!) }
        val front = shadowOf(activity).nextStartedActivity
        assertEquals(MainDataCollectActivity::class.java.name, front.component!!.className)
        assertTrue(front.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)

        // A third click removes the overlay again.
        floating.performClick()
        assertEquals(null, overlay())
    }

    /**
     * Child 1 of the overlay is the text view that holds the report lines.
     */
    private fun overlayText(view: SimpleOverlayView): String = (view.getChildAt(1) as TextView).text.toString()

    /**
     * A down and an up at the same instant make one tap. Two calls make the double tap.
     */
    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }
}
