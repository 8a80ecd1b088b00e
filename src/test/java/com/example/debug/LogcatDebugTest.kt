package com.example.debug

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.sensorlist.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LogcatDebugTest {

    /** The same kind of local server as the phone's proxy, on the port the viewer reads. */
    private val server = ServerSocket().apply {
        // Lets the port be bound again straight after the previous test closed it.
        reuseAddress = true
        bind(java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 39527))
    }
    /**
     * Sockets in accept order. Each reconnect by the viewer or a stream controller adds one.
     */
    private val clients = LinkedBlockingQueue<Socket>()
    /** Every accepted socket stays referenced until tearDown: a collected one is closed by the JVM. */
    private val accepted = java.util.Collections.synchronizedList(mutableListOf<Socket>())
    private lateinit var controller: ActivityController<LogcatDebugActivity>
    private lateinit var activity: LogcatDebugActivity

    @Before
    fun setUp() {
        // The loop ends when tearDown closes the server and accept throws.
        thread(isDaemon = true) {
            try {
                while (true) clients.put(server.accept().also { accepted += it })
            } catch (_: Exception) {
            }
        }
        start()
    }

    @After
    fun tearDown() {
        // Destroyed first, so the viewer stops reading before its sockets close.
        controller.pause().stop().destroy()
        server.close()
        accepted.forEach { it.close() }
    }

    private fun start() {
        controller = Robolectric.buildActivity(LogcatDebugActivity::class.java).setup()
        activity = controller.get()
    }

    private fun status() = activity.findViewById<TextView>(R.id.textRootStatus).text.toString()

    /**
     * Advances the main looper 200 ms per round so delayed posts run, and fails if the condition
     * is still false after 5 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        assertTrue(condition())
    }

    private fun connectedClient(): PrintWriter {
        // Null after a 5-second timeout, so !! fails the test when the viewer does not connect.
        val client = clients.poll(5, TimeUnit.SECONDS)!!
        waitUntil { status() == "日志代理已连接" }
        // Autoflush, so each println reaches the viewer at once.
        return PrintWriter(client.getOutputStream(), true)
    }

    /** Lines 100 ms apart: the stream controller hands each one on as it arrives. */
    private fun PrintWriter.sendLines(vararg lines: String) {
        lines.forEach {
            Thread.sleep(100)
            println(it)
        }
    }

    private fun shownLines(): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerLogLines)
        val adapter = list.adapter as LogcatAdapter
        // Binds each position into a fresh holder and reads its text, with no need for a layout
        // pass.
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list, 0)
            adapter.bindViewHolder(holder, position)
            holder.textLogLine.text.toString()
        }
    }

    private fun click(id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun filter(keyword: String) {
        activity.findViewById<EditText>(R.id.editKeyword).setText(keyword)
        click(R.id.buttonApplyFilter)
    }

    @Test
    fun streamShowsLinesPausesResumesClearsAndReportsTheServerClosing() {
        // The activity connects in onCreate, so its socket is the first one queued.
        val client = connectedClient()
        client.sendLines("I/SensorService( 100): started", "W/Logcat( 101): warning")
        waitUntil { shownLines().size == 2 }
        assertEquals(listOf("I/SensorService( 100): started", "W/Logcat( 101): warning"), shownLines())
        // A burst with nothing after it shows whole.
        client.print("D/Burst( 102): a\nD/Burst( 102): b\n")
        client.flush()
        waitUntil { shownLines().size == 4 }

        click(R.id.buttonPauseResume)
        assertEquals("已暂停", status())
        assertEquals("继续", activity.findViewById<Button>(R.id.buttonPauseResume).text)
        click(R.id.buttonPauseResume)
        // Resuming opens a new connection, so the next socket in the queue belongs to it.
        val resumed = connectedClient()
        assertEquals("暂停", activity.findViewById<Button>(R.id.buttonPauseResume).text)

        // Clearing empties the list while the stream stays connected.
        click(R.id.buttonClearLogs)
        assertEquals(0, shownLines().size)

        // The server closing its side ends the stream, sets the disconnected status and disables
        // the pause button.
        resumed.close()
        waitUntil { status() == "日志代理已断开" }
        assertEquals(false, activity.findViewById<Button>(R.id.buttonPauseResume).isEnabled)
    }

    @Test
    fun aSecondStartEndsTheFirstStreamWithoutAnErrorOrItsQueuedLines() {
        // Takes the activity's own socket first, so the polls below get the standalone
        // controller's sockets.
        connectedClient()
        val lines = mutableListOf<String>()
        val errors = mutableListOf<String>()
        val stream = LogcatStreamController()
        fun start() = assertTrue(stream.start(onLines = { lines += it }, onError = { errors += it }))
        start()
        // Written to the first stream only. The 200 ms sleep lets it arrive before the restart.
        PrintWriter(clients.poll(5, TimeUnit.SECONDS)!!.getOutputStream(), true).println("old")
        Thread.sleep(200)
        start()
        PrintWriter(clients.poll(5, TimeUnit.SECONDS)!!.getOutputStream(), true).sendLines("new")
        waitUntil { lines.isNotEmpty() }
        stream.stop()
        // The restart dropped the first stream's line and reported no error for its closing.
        assertEquals(listOf("new"), lines)
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun keywordFilterIsCaseInsensitiveAndKeepsAHistoryOfTen() {
        val client = connectedClient()
        // The filter is set before any line arrives. Its match ignores case.
        filter("sensor")
        client.sendLines("I/SENSOR( 1): a", "D/Other( 2): b", "W/Sensor( 3): c")
        waitUntil { shownLines().size == 2 }
        assertEquals(listOf("I/SENSOR( 1): a", "W/Sensor( 3): c"), shownLines())
        filter("")
        // An empty filter shows all three stored lines again, so filtering hides lines without
        // discarding them.
        assertEquals(3, shownLines().size)

        (1..11).forEach { filter("tag$it") }
        // History survives a restart, newest first, at most 10.
        controller.pause().stop().destroy()
        // A new activity reads back the stored history.
        start()
        val history = activity.findViewById<ImageView>(R.id.buttonKeywordHistory)
        assertTrue(history.isEnabled)
        history.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        val items = popup.contentView.findViewById<RecyclerView>(R.id.recyclerFilterHistory)
        val adapter = items.adapter as LogcatFilterHistoryAdapter
        assertEquals(10, adapter.itemCount)
        fun row(position: Int) = adapter.createViewHolder(items, 0).also { adapter.bindViewHolder(it, position) }
        // Newest first: tag11 leads and tag2 is tenth, so tag1 fell out at the limit of ten.
        assertEquals("tag11", row(0).textHistoryKeyword.text)
        assertEquals("tag2", row(9).textHistoryKeyword.text)

        // Deletes tag10, the second row, so tag9 moves up to position 1.
        row(1).buttonDeleteHistory.performClick()
        assertEquals(9, adapter.itemCount)
        assertEquals("tag9", row(1).textHistoryKeyword.text)
        // Picking a row fills the keyword field and moves that keyword to the top.
        row(1).itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("tag9", activity.findViewById<EditText>(R.id.editKeyword).text.toString())
        assertEquals("tag9", row(0).textHistoryKeyword.text)
    }

    @Test
    fun helpDialogShowsBothCommandsAndReconnects() {
        val files = RuntimeEnvironment.getApplication().filesDir
        // Both scripts are written to the app's files dir when the activity starts.
        assertTrue(File(files, "lc_start.sh").readText().contains("nc -s 127.0.0.1 -p 39527 -L logcat -v time"))
        assertTrue(File(files, "lc_stop.sh").readText().contains("kill -TERM"))

        // Closing the socket reaches the disconnected state the help dialog is checked in.
        connectedClient().close()
        waitUntil { status() == "日志代理已断开" }
        click(R.id.buttonOpenHelp)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            "eval \"\$(adb shell run-as com.example.sensorlist cat files/lc_start.sh)\"",
            dialog.findViewById<TextView>(R.id.textEnableCommand)!!.text.toString()
        )
        assertEquals(
            "eval \"\$(adb shell run-as com.example.sensorlist cat files/lc_stop.sh)\"",
            dialog.findViewById<TextView>(R.id.textStopCommand)!!.text.toString()
        )
        // The note section stays hidden in this state.
        assertEquals(android.view.View.GONE, dialog.findViewById<LinearLayout>(R.id.layoutNote)!!.visibility)

        // The neutral button reconnects, so the server accepts a new socket and the connected
        // status returns.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        connectedClient()
    }
}
