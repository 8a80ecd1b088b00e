package com.example.sensorlist

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Page 0 is the live data tab, page 1 the static info tab, the order of the tab titles that
 * MainSensorListActivity gives.
 */
class SensorPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> SensorDataFragment()
            else -> SensorInfoFragment()
        }
    }
}
