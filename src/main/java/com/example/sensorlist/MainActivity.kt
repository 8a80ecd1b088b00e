/*
 * Pairs four button ids with four activity classes and gives each button a click listener that
 * starts its class with an explicit Intent. The launcher holds no other state.
 */
package com.example.sensorlist

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.example.datacollect.MainDataCollectActivity
import com.example.debug.LogcatDebugActivity
import com.example.filemanager.FileListActivity

/**
 * The launcher: one button for each of the four tools.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mapOf(
            R.id.btnSensorList to MainSensorListActivity::class.java,
            R.id.btnDataCollect to MainDataCollectActivity::class.java,
            R.id.btnFileManager to FileListActivity::class.java,
            R.id.btnLogcat to LogcatDebugActivity::class.java
        ).forEach { (buttonId, activityClass) ->
            findViewById<Button>(buttonId).setOnClickListener {
                // A Kotlin lambda has no receiver of its own, so this is the activity and serves
                // as the intent's package context.
                startActivity(Intent(this, activityClass))
            }
        }
    }
}
