/*
 * Shows every sensor on the device in a vertical list. onCreateView only inflates the layout.
 * onViewCreated then wires the RecyclerView to a new SensorInfoAdapter and fills it once from
 * SensorManager; nothing refreshes the list afterwards.
 */
package com.example.sensorlist

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SensorInfoFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var infoAdapter: SensorInfoAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sensor_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        recyclerView = view.findViewById(R.id.recyclerView)
        infoAdapter = SensorInfoAdapter()
        
        recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = infoAdapter
        }

        // requireContext is available here because the fragment is attached once its view exists.
        val sensorManager = requireContext().getSystemService(SensorManager::class.java)
        // TYPE_ALL asks for every sensor of every type.
        val sensors = sensorManager.getSensorList(Sensor.TYPE_ALL)
        infoAdapter.updateSensors(sensors)
    }
}
