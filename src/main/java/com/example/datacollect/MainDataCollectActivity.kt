/*
 * Reads the collect config asset once in onCreate, builds the feature host around it, then binds
 * the collection service and passes the same config to it as a string extra. When the binding
 * arrives, the activity hooks the service's processor callbacks. These re-post to the UI thread to
 * feed the waveform (only the spinner's chosen type), the frequency text and the feature host
 * (every kept event). The start button toggles the service: a start needs a non-blank use case and
 * the fine location grant, and the use case is pushed into the service before it starts. Lifecycle
 * calls are forwarded to the feature host, and onDestroy clears the processor callbacks before
 * unbinding.
 */
package com.example.datacollect

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.datacollect.feature.DataCollectFeatureContext
import com.example.datacollect.feature.DataCollectFeatureHost
import com.example.datacollect.feature.DataCollectRuntimeGateway
import com.example.datacollect.feature.overlay.OverlayPermissionHelper
import com.example.sensorlist.R
import org.json.JSONObject
import java.util.Locale

/**
 * Joins a collection run: binds SensorDataCollectService with the collect config from the asset,
 * starts and stops it for the typed use case, shows the real-time frequencies and the chosen
 * sensor type's waveform, and hands the run's events to the configured features.
 */
class MainDataCollectActivity : AppCompatActivity(), DataCollectRuntimeGateway {

    companion object {
        private const val COLLECT_CONFIG_ASSET = "collect_config.json"
        private const val PERMISSION_REQUEST_CODE = 2001
        /**
         * Requested together in onCreate for whichever are missing, and requested again in full
         * when a start is refused for lacking fine location.
         */
        private val RUNTIME_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.POST_NOTIFICATIONS
        )
    }

    /**
     * Parsed once. Its sensor_list fills the spinner, and the same object goes to the feature
     * host, the feature context and, as a string, the service.
     */
    private lateinit var collectConfig: JSONObject
    private lateinit var featureHost: DataCollectFeatureHost
    private lateinit var editTextUseCase: EditText
    private lateinit var buttonStartCollect: Button
    private lateinit var textRealTimeFrequency: TextView
    private lateinit var sensorWaveformView: SensorWaveformView
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. While it is null,
     * isCollecting reads false and the start button does nothing.
     */
    private var collectService: SensorDataCollectService? = null
    /**
     * Set by the spinner. showSensorData compares each event's type against it to decide what
     * reaches the waveform.
     */
    private var visualSensorType = ""
    /**
     * Set only by a start that passes both checks. It is still held after a stop, so features that
     * read getCurrentUseCase keep seeing the last started use case.
     */
    private var useCase = ""

    override val isCollecting: Boolean
        get() = collectService?.isCollecting() ?: false
    override val currentUseCase: String
        get() = useCase

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of another type leaves collectService null, so the screen stays inert.
            val service = (binder as? SensorDataCollectService.LocalBinder)?.getService() ?: return
            collectService = service
            service.getSensorDataProcessor().apply {
                // The processor invokes these on whatever thread calls it, so each callback hops
                // to the UI thread before it touches views.
                onSensorData = { sensorData -> runOnUiThread { showSensorData(sensorData) } }
                onRealTimeFrequencies = { frequencies -> runOnUiThread { showFrequencies(frequencies) } }
            }
            // Called after the callbacks are hooked, so features see a ready gateway whose
            // isCollecting reads the bound service.
            featureHost.onServiceBound(this@MainDataCollectActivity)
            // The bound service may already be collecting, so the button and the edit field take
            // the service's state rather than a default.
            updateStartButton()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // After this, toggleCollection returns early until the service binds again.
            collectService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_datacollect)

        // A missing asset or malformed JSON throws here and fails onCreate.
        collectConfig = JSONObject(assets.open(COLLECT_CONFIG_ASSET).bufferedReader().use { it.readText() })
        // getCurrentUseCase is a lambda, so features read the useCase field at call time and not
        // its value at construction.
        featureHost = DataCollectFeatureHost(
            collectConfig,
            DataCollectFeatureContext(
                activity = this,
                collectConfig = collectConfig,
                typeName = collectConfig.optString("type_name"),
                getCurrentUseCase = { useCase },
                runOnUiThread = { block -> runOnUiThread(block) }
            )
        )
        // Runs before hasPrimaryAction is asked below, so the host is set up before the floating
        // button's visibility is chosen.
        featureHost.onCreate()

        editTextUseCase = findViewById(R.id.editText_usecase_id)
        buttonStartCollect = findViewById(R.id.button_start_collect)
        textRealTimeFrequency = findViewById(R.id.textView_real_time_freq)
        sensorWaveformView = findViewById(R.id.sensorWaveformView)
        // Shows the external files dir, the root under which the processor creates each run's
        // folder.
        findViewById<TextView>(R.id.textView_save_path).text =
            getString(R.string.data_save_path, getExternalFilesDir(null).toString())

        buttonStartCollect.setOnClickListener { toggleCollection() }
        findViewById<Button>(R.id.button_floating).apply {
            visibility = if (featureHost.hasPrimaryAction()) View.VISIBLE else View.GONE
            setOnClickListener { featureHost.handlePrimaryAction() }
        }
        setupVisualSensorSpinner()

        // Only permissions that are not yet granted are requested, so with all four granted no
        // dialog appears.
        val missing = RUNTIME_PERMISSIONS.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), PERMISSION_REQUEST_CODE)
        }

        // BIND_AUTO_CREATE creates the service if it is not running. The config travels as the
        // COLLECT_CONFIG string extra.
        bindService(
            Intent(this, SensorDataCollectService::class.java)
                .putExtra("COLLECT_CONFIG", collectConfig.toString()),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Lists each sensor_list entry's sensor_type in config order. An absent list gives an empty
     * spinner, and an entry without sensor_type makes getString throw.
     */
    private fun setupVisualSensorSpinner() {
        val sensorList = collectConfig.optJSONArray("sensor_list")
        val sensorTypes = (0 until (sensorList?.length() ?: 0)).map {
            sensorList!!.getJSONObject(it).getString("sensor_type")
        }
        val spinner = findViewById<Spinner>(R.id.spinner_visual_sensor)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, sensorTypes)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                visualSensorType = sensorTypes[position]
                sensorWaveformView.setVisualizationSensorType(visualSensorType)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun toggleCollection() {
        val service = collectService ?: return
        if (service.isCollecting()) {
            service.stopDataCollect()
            featureHost.onCollectStop()
        } else {
            // Trimmed, so input of only spaces counts as empty and is refused with a toast.
            val typedUseCase = editTextUseCase.text.toString().trim()
            if (typedUseCase.isEmpty()) {
                showToast("请输入用例ID")
                return
            }
            // The location foreground service type that the service starts needs this grant.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showToast("需要定位权限才能采集")
                requestPermissions(RUNTIME_PERMISSIONS, PERMISSION_REQUEST_CODE)
                return
            }
            // The use case reaches the service before startDataCollect, and the waveform is
            // cleared so the previous run's points do not mix into the new run.
            useCase = typedUseCase
            service.setCurrentUseCase(useCase)
            sensorWaveformView.clearData()
            service.startDataCollect()
            featureHost.onCollectStart()
        }
        // Skipped by both early returns, so a refused start leaves the button and the field
        // unchanged.
        updateStartButton()
    }

    private fun updateStartButton() {
        // isCollecting reads the service, so after a start the label shows whether the service
        // actually began collecting.
        buttonStartCollect.text = if (isCollecting) "停止采集" else "开始采集"
        editTextUseCase.isEnabled = !isCollecting
    }

    private fun showSensorData(sensorData: SensorData) {
        if (sensorData.sensorStringType == visualSensorType) {
            sensorWaveformView.addDataPoint(sensorData.values)
        }
        featureHost.onSensorData(sensorData)
    }

    /**
     * One line per type, sorted by key, with one decimal in Locale.US so the separator is a dot.
     * For example, {"android.sensor.light": 3.0} becomes "android.sensor.light: 3.0 Hz".
     */
    private fun showFrequencies(frequencies: Map<String, Double>) {
        textRealTimeFrequency.text = frequencies.entries.sortedBy { it.key }.joinToString("\n") { (type, hz) ->
            "$type: ${String.format(Locale.US, "%.1f", hz)} Hz"
        }
    }

    override fun requestOverlayPermission(): Boolean = OverlayPermissionHelper.requestOverlayPermission(this)

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onStart() {
        super.onStart()
        featureHost.onAppForeground()
    }

    override fun onStop() {
        super.onStop()
        featureHost.onAppBackground()
    }

    /**
     * The feature host goes first. The processor's callbacks are then nulled so it no longer calls
     * into this destroyed activity, and only then is the service unbound.
     */
    override fun onDestroy() {
        featureHost.onDestroy()
        collectService?.getSensorDataProcessor()?.apply {
            onSensorData = null
            onRealTimeFrequencies = null
        }
        unbindService(serviceConnection)
        super.onDestroy()
    }
}
