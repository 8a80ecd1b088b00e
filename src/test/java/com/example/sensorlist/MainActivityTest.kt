/*
 * One Robolectric test checks that the package's launch intent targets MainActivity and that each
 * tool button starts its expected activity. Each captured intent is then used to build and set up
 * that tool's activity, so a screen that cannot start from it fails the test.
 */
package com.example.sensorlist

import android.widget.Button
import com.example.datacollect.MainDataCollectActivity
import com.example.debug.LogcatDebugActivity
import com.example.filemanager.FileListActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherOpensEachTool() {
        // The manifest's launcher activity, created, started and resumed as a user starts the app.
        val context = RuntimeEnvironment.getApplication()
        // The !! fails if the manifest declares no launcher activity for the package.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launchIntent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get()
        // Maps each button id to the activity class its click must start.
        mapOf(
            R.id.btnSensorList to MainSensorListActivity::class.java,
            R.id.btnDataCollect to MainDataCollectActivity::class.java,
            R.id.btnFileManager to FileListActivity::class.java,
            R.id.btnLogcat to LogcatDebugActivity::class.java
        ).forEach { (buttonId, tool) ->
            activity.findViewById<Button>(buttonId).performClick()
            // nextStartedActivity pops one intent per call, so each loop pass sees only its own
            // button's intent.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(tool.name, intent.component!!.className)
            // The tool's screen comes up from that intent with all its resources.
            Robolectric.buildActivity(tool, intent).setup()
        }
    }
}
