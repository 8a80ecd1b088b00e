/*
 * Shows a live, filterable logcat view streamed from a local TCP proxy, and builds the shell
 * commands a developer runs over adb to start or stop that proxy. Connecting runs on a single
 * background thread, and the stream's line callback appends lines. Each batch goes into a capped
 * full buffer and, if it passes the keyword filter, into a pending list. A debounced main-thread
 * runnable moves pending lines into the adapter in batches. Keyword filters are kept
 * case-insensitively in a capped history stored as a JSON array in shared preferences and offered
 * in a drop-down popup.
 */
package com.example.debug

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.sensorlist.R
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.Executors
import org.json.JSONArray

class LogcatDebugActivity : AppCompatActivity() {

    /**
     * Holds only the lines on screen, kept to at most MAX_VISIBLE_LINES by flushPendingLogs and
     * refreshVisibleLogs.
     */
    private val logcatAdapter = LogcatAdapter()
    /**
     * Every received line, filtered or not, up to MAX_LOG_LINES; changing the filter rebuilds the
     * visible list from here.
     */
    private val fullLogBuffer = ArrayDeque<String>()

    /**
     * Its start call returns whether the connection succeeded and takes a line callback and a
     * disconnect callback.
     */
    private val logcatStreamController = LogcatStreamController()

    /**
     * One thread, so connection attempts run one after another and stay off the main thread.
     */
    private val backgroundExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Gate checked by appendLogLines; lines that arrive while paused or after a disconnect are
     * dropped, not buffered.
     */
    private var acceptIncomingLogs: Boolean = false
    private var isPaused: Boolean = false
    /**
     * True while flushLogsRunnable is posted, so scheduleLogFlush posts at most one at a time.
     */
    private var isFlushScheduled: Boolean = false
    private var isProxyConnected: Boolean = false
    /**
     * Lines waiting to be added to the adapter; they are already in fullLogBuffer, so dropping
     * them loses nothing from the buffer.
     */
    private val pendingVisibleLines = mutableListOf<String>()
    private val filterHistoryItems = mutableListOf<String>()
    /**
     * The callbacks pick a keyword (apply it as the filter) or delete it from the history.
     */
    private val filterHistoryAdapter = LogcatFilterHistoryAdapter(
        { keyword -> selectFilterHistory(keyword) },
        { keyword -> deleteFilterHistory(keyword) },
    )

    /**
     * Read lazily from an asset, falling back to the built-in command; the same text is exported
     * as the start script.
     */
    private val proxyStartCommand: String by lazy { loadProxyStartCommand() }
    /**
     * Prints the exported start script through run-as, which reads the app's private files
     * directory.
     */
    private val proxyStartFetchCommand: String by lazy {
        "adb shell run-as $packageName cat files/$PROXY_START_SCRIPT_FILE"
    }
    /**
     * Wraps the fetch in eval "$(...)" so the host shell runs the script's content in one pasted
     * line; the Kotlin \$ yields a literal dollar sign.
     */
    private val proxyStartOneShotCommand: String by lazy {
        "eval \"\$($proxyStartFetchCommand)\""
    }
    /**
     * The stop command is always the built-in one; no asset override is read for it.
     */
    private val proxyStopCommand: String by lazy { defaultProxyStopCommand() }
    private val proxyStopFetchCommand: String by lazy {
        "adb shell run-as $packageName cat files/$PROXY_STOP_SCRIPT_FILE"
    }
    private val proxyStopOneShotCommand: String by lazy {
        "eval \"\$($proxyStopFetchCommand)\""
    }
    /**
     * Trimmed keyword as typed, saved to history with its original case.
     */
    private var currentKeyword: String = ""
    /**
     * Lowercased copy used for matching; an empty value means no filter.
     */
    private var currentKeywordNormalized: String = ""
    /**
     * Null when both scripts were written; otherwise the message shown in the help dialog's note.
     */
    private var scriptExportError: String? = null

    private lateinit var viewBacklogIndicator: View
    private lateinit var textRootStatus: TextView
    private lateinit var buttonOpenHelp: Button
    private lateinit var layoutKeywordHistoryAnchor: View
    private lateinit var editKeyword: EditText
    private lateinit var buttonKeywordHistory: ImageView
    private lateinit var buttonApplyFilter: Button
    private lateinit var buttonClearLogs: Button
    private lateinit var buttonPauseResume: Button
    private lateinit var recyclerLogLines: RecyclerView
    private var filterHistoryPopupWindow: PopupWindow? = null

    /**
     * Clears the flag before flushing so flushPendingLogs can post a follow-up flush for leftover
     * lines.
     */
    private val flushLogsRunnable = Runnable {
        isFlushScheduled = false
        flushPendingLogs()
    }

    /**
     * Order matters: views must be bound before loading history, because that updates the history
     * button, and scripts must be exported before the help dialog can report an export error.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logcat_debug)
        bindViews()
        loadFilterHistory()
        initRecyclerView()
        initListeners()
        exportProxyScripts()
        setLogControlsEnabled(false)
        updatePauseResumeButton()
        // Connects right away, so the screen starts streaming without a tap.
        connectToProxy()
    }

    /**
     * Stops the stream and removes the posted flush first, so no callback touches views after
     * destruction; shutdownNow interrupts a connection attempt still running.
     */
    override fun onDestroy() {
        logcatStreamController.stop()
        mainHandler.removeCallbacks(flushLogsRunnable)
        dismissFilterHistoryPopup()
        backgroundExecutor.shutdownNow()
        super.onDestroy()
    }

    private fun bindViews() {
        viewBacklogIndicator = findViewById(R.id.viewBacklogIndicator)
        textRootStatus = findViewById(R.id.textRootStatus)
        buttonOpenHelp = findViewById(R.id.buttonOpenHelp)
        layoutKeywordHistoryAnchor = findViewById(R.id.layoutKeywordHistoryAnchor)
        editKeyword = findViewById(R.id.editKeyword)
        buttonKeywordHistory = findViewById(R.id.buttonKeywordHistory)
        buttonApplyFilter = findViewById(R.id.buttonApplyFilter)
        buttonClearLogs = findViewById(R.id.buttonClearLogs)
        buttonPauseResume = findViewById(R.id.buttonPauseResume)
        recyclerLogLines = findViewById(R.id.recyclerLogLines)
        // ORs the flag in so the layout's own IME options are kept.
        editKeyword.imeOptions = editKeyword.imeOptions or EditorInfo.IME_FLAG_FORCE_ASCII
        updateHistoryButtonState()
    }

    private fun initRecyclerView() {
        recyclerLogLines.layoutManager = LinearLayoutManager(this)
        recyclerLogLines.adapter = logcatAdapter
        // No item animator: with lines appended and trimmed every 180 ms, animations would lag
        // behind the data.
        recyclerLogLines.itemAnimator = null
        recyclerLogLines.setHasFixedSize(true)
    }

    private fun initListeners() {
        buttonApplyFilter.setOnClickListener {
            applyKeywordFilter()
        }

        buttonClearLogs.setOnClickListener {
            // Clears the buffer, the pending lines and the adapter together, so a later filter
            // change cannot bring cleared lines back.
            fullLogBuffer.clear()
            cancelPendingLogFlush(dropPendingLines = true)
            logcatAdapter.clearAll()
            updateBacklogIndicator()
        }

        editKeyword.setOnClickListener {
            showKeywordKeyboard()
        }
        editKeyword.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                showKeywordKeyboard()
            }
        }
        buttonKeywordHistory.setOnClickListener {
            toggleFilterHistoryPopup()
        }

        buttonOpenHelp.setOnClickListener {
            showHelpDialog()
        }

        // Resume reconnects from scratch. Pause closes the stream and drops pending lines but
        // keeps the buffer and what is on screen.
        buttonPauseResume.setOnClickListener {
            if (isPaused) {
                connectToProxy()
            } else {
                acceptIncomingLogs = false
                cancelPendingLogFlush()
                logcatStreamController.stop()
                isPaused = true
                isProxyConnected = false
                setLogControlsEnabled(enabled = false)
                setProxyStatus(
                    statusResId = R.string.logcat_proxy_paused,
                    colorResId = android.R.color.holo_orange_dark,
                )
                updatePauseResumeButton()
                updateBacklogIndicator()
            }
        }
    }

    /**
     * Any earlier stream is stopped before a new one starts. The gate opens before the attempt, so
     * lines delivered during start are accepted, while controls stay off until success is known.
     */
    private fun connectToProxy() {
        dismissFilterHistoryPopup()
        logcatStreamController.stop()
        setProxyStatus(
            statusResId = R.string.logcat_proxy_reconnecting,
            colorResId = android.R.color.darker_gray,
        )
        acceptIncomingLogs = true
        isPaused = false
        isProxyConnected = false
        setLogControlsEnabled(enabled = false)
        updatePauseResumeButton()
        updateBacklogIndicator()

        // The connected state and green status are set only after start returns true, back on the
        // UI thread.
        backgroundExecutor.execute {
            val connected = logcatStreamController.start(
                PROXY_HOST,
                PROXY_PORT,
                { lines ->
                    appendLogLines(lines)
                },
                {
                    handleProxyDisconnected()
                },
            )

            if (connected) {
                runOnUiThread {
                    isProxyConnected = true
                    setLogControlsEnabled(enabled = true)
                    setProxyStatus(
                        statusResId = R.string.logcat_proxy_connected,
                        colorResId = android.R.color.holo_green_dark,
                    )
                    updateBacklogIndicator()
                }
            }
        }
    }

    /**
     * Appends to the full buffer first, then queues the lines the current filter lets through; a
     * flush is scheduled only when something was queued.
     */
    @MainThread
    private fun appendLogLines(lines: List<String>) {
        if (!acceptIncomingLogs || lines.isEmpty()) {
            return
        }
        appendToFullLogBuffer(lines)
        val needsFlush = if (isKeywordFilterActive()) {
            enqueueKeywordMatchedLines(lines)
        } else {
            enqueueRecentVisibleLines(lines)
        }
        if (needsFlush) {
            scheduleLogFlush()
        }
    }

    /**
     * Drops pending lines because the rebuild below reads from fullLogBuffer, which already has
     * them; flushing them too would show them twice.
     */
    @MainThread
    private fun refreshVisibleLogs() {
        cancelPendingLogFlush(dropPendingLines = true)
        val filteredLines = if (!isKeywordFilterActive()) {
            fullLogBuffer.toList().takeLast(MAX_VISIBLE_LINES)
        } else {
            // Filters before taking the tail, so the view gets the newest 400 matching lines, not
            // the matches among the newest 400 lines.
            fullLogBuffer.filter { line ->
                matchesKeyword(line)
            }.takeLast(MAX_VISIBLE_LINES)
        }
        logcatAdapter.replaceData(filteredLines)
        scrollToBottom()
        updateBacklogIndicator()
    }

    /**
     * Lowercasing both sides makes matching case-insensitive; the keyword is lowercased once, in
     * applyKeywordFilter.
     */
    @MainThread
    private fun matchesKeyword(line: String): Boolean {
        if (currentKeywordNormalized.isEmpty()) {
            return true
        }
        return line.lowercase().contains(currentKeywordNormalized)
    }

    /**
     * The guard avoids scrolling to position -1 on an empty list.
     */
    @MainThread
    private fun scrollToBottom() {
        if (logcatAdapter.itemCount > 0) {
            recyclerLogLines.scrollToPosition(logcatAdapter.itemCount - 1)
        }
    }

    /**
     * The pause/resume button stays clickable while paused, so the user can resume even when
     * controls are disabled.
     */
    @MainThread
    private fun setLogControlsEnabled(enabled: Boolean) {
        buttonPauseResume.isEnabled = enabled || isPaused
    }

    @MainThread
    private fun updatePauseResumeButton() {
        buttonPauseResume.text = getString(
            if (isPaused) R.string.action_resume_stream else R.string.action_pause_stream,
        )
    }

    @MainThread
    private fun setProxyStatus(statusResId: Int, colorResId: Int) {
        textRootStatus.text = getString(statusResId)
        textRootStatus.setTextColor(ContextCompat.getColor(this, colorResId))
    }

    /**
     * Flushes at once instead of waiting for the debounce. isPaused is reset so the button reads
     * "pause" and, with controls off, stays disabled; resuming goes through the help dialog's
     * reconnect button.
     */
    @MainThread
    private fun handleProxyDisconnected() {
        acceptIncomingLogs = false
        // The last lines the proxy sent are still shown.
        cancelPendingLogFlush(dropPendingLines = false)
        flushPendingLogs()
        logcatStreamController.stop()
        isProxyConnected = false
        isPaused = false
        setLogControlsEnabled(enabled = false)
        setProxyStatus(
            statusResId = R.string.logcat_proxy_disconnected,
            colorResId = android.R.color.holo_red_dark,
        )
        updatePauseResumeButton()
        updateBacklogIndicator()
    }

    /**
     * By default the pending lines are dropped as well; passing false only cancels the timer, so a
     * direct flush can still show them.
     */
    @MainThread
    private fun cancelPendingLogFlush(dropPendingLines: Boolean = true) {
        if (dropPendingLines) {
            pendingVisibleLines.clear()
        }
        mainHandler.removeCallbacks(flushLogsRunnable)
        isFlushScheduled = false
        updateBacklogIndicator()
    }

    /**
     * A missing, unreadable or blank asset falls back to the built-in start command.
     */
    private fun loadProxyStartCommand(): String {
        return try {
            assets.open(PROXY_CMD_ASSET).bufferedReader().use { it.readText() }
                .trim()
                .ifEmpty { defaultProxyStartCommand() }
        } catch (_: Exception) {
            defaultProxyStartCommand()
        }
    }

    /**
     * Either script failing stores its message, or a fixed fallback text when the exception has
     * none, for the help dialog.
     */
    @MainThread
    private fun exportProxyScripts() {
        scriptExportError = try {
            exportScript(PROXY_START_SCRIPT_FILE, proxyStartCommand)
            exportScript(PROXY_STOP_SCRIPT_FILE, proxyStopCommand)
            null
        } catch (e: Exception) {
            e.message ?: "导出脚本失败"
        }
    }

    /**
     * Overwrites the file with a trailing newline; setReadable(true, true) makes it readable by
     * its owner only.
     */
    private fun exportScript(fileName: String, content: String) {
        val scriptFile = File(filesDir, fileName)
        scriptFile.writeText(content + "\n")
        scriptFile.setReadable(true, true)
    }

    private fun defaultProxyStartCommand(): String {
        return ("adb shell \"su 0 sh -c 'for OLD_PID in \\$(toybox netstat -antp 2>/dev/null | " +
            "grep \\\" 127.0.0.1:39527 \\\" | sed -n \\\"s/.*[[:space:]]\\\\([0-9][0-9]*\\\\)\\\\/[^[:space:]]*$/" +
            "\\\\1/p\\\" | sort -u); do kill -TERM \\\$OLD_PID >/dev/null 2>&1; done; " +
            "rm -f $PROXY_PID_FILE; " +
            "nohup setsid nc -s 127.0.0.1 -p $PROXY_PORT -L logcat -v time " +
            ">$PROXY_LOG_FILE 2>&1 & echo \\$! >$PROXY_PID_FILE'\"")
    }

    /**
     * Same process lookup and kill as the start command, then removes the PID file, without
     * starting a new listener.
     */
    private fun defaultProxyStopCommand(): String {
        return ("adb shell \"su 0 sh -c 'for PORT_PID in \\$(toybox netstat -antp 2>/dev/null | " +
            "grep \\\" 127.0.0.1:39527 \\\" | sed -n \\\"s/.*[[:space:]]\\\\([0-9][0-9]*\\\\)\\\\/[^[:space:]]*$/" +
            "\\\\1/p\\\" | sort -u); do kill -TERM \\\$PORT_PID >/dev/null 2>&1; done; " +
            "rm -f $PROXY_PID_FILE'\"")
    }

    /**
     * Debounces flushes: many batches arriving within LOG_FLUSH_INTERVAL_MS end up in one adapter
     * update.
     */
    @MainThread
    private fun scheduleLogFlush() {
        if (isFlushScheduled) {
            return
        }
        isFlushScheduled = true
        mainHandler.postDelayed(flushLogsRunnable, LOG_FLUSH_INTERVAL_MS)
    }

    /**
     * Trims the oldest adapter rows so the total stays at MAX_VISIBLE_LINES. Example: 350 shown
     * plus a 120-line batch gives overflow 70, so 70 rows are removed and 400 remain. Leftovers
     * from a chunked batch get another flush.
     */
    @MainThread
    private fun flushPendingLogs() {
        if (pendingVisibleLines.isEmpty()) {
            return
        }

        val batch = takePendingLinesForFlush()

        val overflow = logcatAdapter.itemCount + batch.size - MAX_VISIBLE_LINES
        if (overflow > 0) {
            logcatAdapter.trimStart(overflow)
        }

        logcatAdapter.appendLines(batch)
        scrollToBottom()
        updateBacklogIndicator()
        if (pendingVisibleLines.isNotEmpty()) {
            scheduleLogFlush()
        }
    }

    @MainThread
    private fun showKeywordKeyboard() {
        editKeyword.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editKeyword, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * A blank keyword clears the filter, and rememberFilterHistory skips it, so it is never
     * stored.
     */
    @MainThread
    private fun applyKeywordFilter(
        keywordOverride: String? = null,
        saveToHistory: Boolean = true,
    ) {
        currentKeyword = (keywordOverride ?: editKeyword.text.toString()).trim()
        currentKeywordNormalized = currentKeyword.lowercase()
        if (saveToHistory) {
            rememberFilterHistory(currentKeyword)
        }
        dismissFilterHistoryPopup()
        refreshVisibleLogs()
        updateBacklogIndicator()
    }

    /**
     * Sets the text and cursor first, so the field shows the applied keyword; the keyword also
     * moves to the top of the history.
     */
    @MainThread
    private fun selectFilterHistory(keyword: String) {
        editKeyword.setText(keyword)
        editKeyword.setSelection(keyword.length)
        showKeywordKeyboard()
        applyKeywordFilter(keywordOverride = keyword, saveToHistory = true)
    }

    /**
     * Removes every case-insensitive match. When nothing matched, it returns early and skips the
     * write and the popup refresh.
     */
    @MainThread
    private fun deleteFilterHistory(keyword: String) {
        if (!filterHistoryItems.removeAll { it.equals(keyword, ignoreCase = true) }) {
            return
        }
        persistFilterHistory()
        updateHistoryButtonState()
        refreshFilterHistoryPopup()
    }

    /**
     * Moves the keyword to the front, dropping other entries that differ only in case, and keeps
     * the newest casing. Example: ["Sensor","gps"] plus "sensor" gives ["sensor","gps"]. The list
     * is then cut to MAX_FILTER_HISTORY.
     */
    @MainThread
    private fun rememberFilterHistory(keyword: String) {
        if (keyword.isEmpty()) {
            return
        }
        filterHistoryItems.removeAll { it.equals(keyword, ignoreCase = true) }
        filterHistoryItems.add(0, keyword)
        if (filterHistoryItems.size > MAX_FILTER_HISTORY) {
            filterHistoryItems.subList(MAX_FILTER_HISTORY, filterHistoryItems.size).clear()
        }
        persistFilterHistory()
        updateHistoryButtonState()
        refreshFilterHistoryPopup()
    }

    /**
     * Reads the stored JSON array, trims entries, and skips blanks and case-insensitive duplicates
     * (the first one wins). The list is capped at MAX_FILTER_HISTORY, and malformed JSON leaves
     * the history empty.
     */
    private fun loadFilterHistory() {
        val rawHistory = getSharedPreferences(FILTER_HISTORY_PREFS, MODE_PRIVATE)
            .getString(FILTER_HISTORY_KEY, null)
        filterHistoryItems.clear()
        if (rawHistory.isNullOrBlank()) {
            updateHistoryButtonState()
            return
        }

        try {
            val array = JSONArray(rawHistory)
            for (index in 0 until array.length()) {
                val keyword = array.optString(index).trim()
                if (keyword.isNotEmpty() && filterHistoryItems.none { it.equals(keyword, ignoreCase = true) }) {
                    filterHistoryItems.add(keyword)
                }
            }
            if (filterHistoryItems.size > MAX_FILTER_HISTORY) {
                filterHistoryItems.subList(MAX_FILTER_HISTORY, filterHistoryItems.size).clear()
            }
        } catch (_: Exception) {
            filterHistoryItems.clear()
        }
        updateHistoryButtonState()
    }

    /**
     * Writes the whole list as a JSON array; apply() saves in the background without blocking the
     * UI.
     */
    private fun persistFilterHistory() {
        val array = JSONArray()
        filterHistoryItems.forEach(array::put)
        getSharedPreferences(FILTER_HISTORY_PREFS, MODE_PRIVATE)
            .edit()
            .putString(FILTER_HISTORY_KEY, array.toString())
            .apply()
    }

    @MainThread
    private fun toggleFilterHistoryPopup() {
        if (filterHistoryPopupWindow?.isShowing == true) {
            dismissFilterHistoryPopup()
        } else {
            showFilterHistoryPopup()
        }
    }

    /**
     * Skips an empty history, and an anchor with zero width that has not been laid out yet, since
     * the popup takes the anchor's width.
     */
    @MainThread
    private fun showFilterHistoryPopup() {
        if (filterHistoryItems.isEmpty() || layoutKeywordHistoryAnchor.width <= 0) {
            return
        }

        val contentView = LayoutInflater.from(this)
            .inflate(R.layout.popup_logcat_filter_history, null)
        val recyclerHistory = contentView.findViewById<RecyclerView>(R.id.recyclerFilterHistory)
        recyclerHistory.layoutManager = LinearLayoutManager(this)
        recyclerHistory.itemAnimator = null
        recyclerHistory.adapter = filterHistoryAdapter
        filterHistoryAdapter.replaceData(filterHistoryItems)

        // Height is items × 36 dp + 8 dp, capped at 220 dp. Example: 3 items give 116 dp, 10 items
        // give 368 dp, which is cut to 220 dp and scrolls.
        val popupHeight = (
            filterHistoryItems.size * FILTER_HISTORY_ITEM_HEIGHT_DP
                + FILTER_HISTORY_VERTICAL_PADDING_DP
            ).dp.coerceAtMost(MAX_FILTER_HISTORY_POPUP_HEIGHT_DP.dp)

        val popupWindow = PopupWindow(
            contentView,
            layoutKeywordHistoryAnchor.width,
            popupHeight,
            true,
        ).apply {
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Only clears the field if it still points to this popup, so dismissing an older popup
            // cannot clear a newer one.
            setOnDismissListener {
                if (filterHistoryPopupWindow === this) {
                    filterHistoryPopupWindow = null
                }
            }
        }

        popupWindow.showAsDropDown(layoutKeywordHistoryAnchor, 0, FILTER_HISTORY_POPUP_OFFSET_DP.dp)
        filterHistoryPopupWindow = popupWindow
    }

    /**
     * Updates the adapter even when the popup is closed. An open popup closes when the history
     * empties; otherwise it is resized with the same height formula.
     */
    @MainThread
    private fun refreshFilterHistoryPopup() {
        filterHistoryAdapter.replaceData(filterHistoryItems)
        val popupWindow = filterHistoryPopupWindow ?: return
        if (filterHistoryItems.isEmpty()) {
            popupWindow.dismiss()
            filterHistoryPopupWindow = null
            return
        }
        popupWindow.width = layoutKeywordHistoryAnchor.width
        popupWindow.height = (
            filterHistoryItems.size * FILTER_HISTORY_ITEM_HEIGHT_DP
                + FILTER_HISTORY_VERTICAL_PADDING_DP
            ).dp.coerceAtMost(MAX_FILTER_HISTORY_POPUP_HEIGHT_DP.dp)
        popupWindow.update()
    }

    @MainThread
    private fun dismissFilterHistoryPopup() {
        filterHistoryPopupWindow?.dismiss()
        filterHistoryPopupWindow = null
    }

    /**
     * With no history the button is disabled and dimmed to 35% opacity.
     */
    @MainThread
    private fun updateHistoryButtonState() {
        val hasHistory = filterHistoryItems.isNotEmpty()
        buttonKeywordHistory.isEnabled = hasHistory
        buttonKeywordHistory.alpha = if (hasHistory) 1f else 0.35f
    }

    /**
     * Fills the help text with the one-line start and stop commands. The note section shows only
     * when exporting the scripts failed. The neutral button reconnects.
     */
    @MainThread
    private fun showHelpDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_logcat_help, null)
        dialogView.findViewById<TextView>(R.id.textDependencyHint).text =
            getString(R.string.logcat_proxy_dependency_hint)
        dialogView.findViewById<TextView>(R.id.textEnableTitle).text =
            getString(R.string.logcat_proxy_enable_title)
        dialogView.findViewById<TextView>(R.id.textEnableStep1).text =
            getString(R.string.logcat_proxy_help_step_1)
        dialogView.findViewById<TextView>(R.id.textEnableCommand).text =
            proxyStartOneShotCommand
        dialogView.findViewById<TextView>(R.id.textEnableStep2).text =
            getString(R.string.logcat_proxy_help_step_2)
        dialogView.findViewById<TextView>(R.id.textStopTitle).text =
            getString(R.string.logcat_proxy_stop_title)
        dialogView.findViewById<TextView>(R.id.textStopStep1).text =
            getString(R.string.logcat_proxy_stop_step_1)
        dialogView.findViewById<TextView>(R.id.textStopCommand).text =
            proxyStopOneShotCommand
        dialogView.findViewById<TextView>(R.id.textStopStep2).text =
            getString(R.string.logcat_proxy_stop_step_2)
        val noteLayout = dialogView.findViewById<LinearLayout>(R.id.layoutNote)
        dialogView.findViewById<TextView>(R.id.textNoteTitle).text =
            getString(R.string.logcat_proxy_note_title)
        if (scriptExportError.isNullOrBlank()) {
            noteLayout.visibility = View.GONE
        } else {
            noteLayout.visibility = View.VISIBLE
            dialogView.findViewById<TextView>(R.id.textNoteMessage).text =
                getString(R.string.logcat_proxy_script_export_failed, scriptExportError)
        }
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setNeutralButton(R.string.action_reconnect_proxy) { _, _ ->
                connectToProxy()
            }
            .setPositiveButton(android.R.string.ok, null)
            .show()

        // Button views are found after show(), because a dialog's buttons exist only once it is
        // shown; both get a 12 dp top margin.
        val neutralButton = dialog.findViewById<TextView>(android.R.id.button3)
        (neutralButton?.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
            params.topMargin = 12.dp
            neutralButton.layoutParams = params
        }

        val positiveButton = dialog.findViewById<TextView>(android.R.id.button1)
        (positiveButton?.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
            params.topMargin = 12.dp
            positiveButton.layoutParams = params
        }
    }

    /**
     * The dot shows the pending backlog only while filtering. Example: 25 pending matches give the
     * medium colour and 200 or more give critical; with no filter it stays grey.
     */
    @MainThread
    private fun updateBacklogIndicator() {
        val color = if (currentKeywordNormalized.isEmpty()) {
            BACKLOG_COLOR_IDLE
        } else {
            when (pendingVisibleLines.size) {
                in 0..9 -> BACKLOG_COLOR_LOW
                in 10..49 -> BACKLOG_COLOR_MEDIUM
                in 50..199 -> BACKLOG_COLOR_HIGH
                else -> BACKLOG_COLOR_CRITICAL
            }
        }
        // mutate() gives this view its own drawable, so tinting does not change other views that
        // share the same resource.
        viewBacklogIndicator.background.mutate().setTint(color)
    }

    @MainThread
    private fun isKeywordFilterActive(): Boolean {
        return currentKeywordNormalized.isNotEmpty()
    }

    /**
     * Keeps the newest MAX_LOG_LINES lines by dropping the oldest one for each line past the cap.
     */
    @MainThread
    private fun appendToFullLogBuffer(lines: List<String>) {
        lines.forEach { line ->
            fullLogBuffer.addLast(line)
            if (fullLogBuffer.size > MAX_LOG_LINES) {
                fullLogBuffer.removeFirst()
            }
        }
    }

    /**
     * Without a filter only the newest lines matter, so the pending list keeps at most
     * NO_KEYWORD_PENDING_LIMIT. Example: 100 pending plus 50 new drops the 30 oldest.
     */
    @MainThread
    private fun enqueueRecentVisibleLines(lines: List<String>): Boolean {
        pendingVisibleLines.addAll(lines)
        trimPendingVisibleLinesTo(NO_KEYWORD_PENDING_LIMIT)
        updateBacklogIndicator()
        return pendingVisibleLines.isNotEmpty()
    }

    /**
     * Matched lines queue without a cap and drain in chunks of KEYWORD_FLUSH_CHUNK_SIZE. Returns
     * whether anything matched, so a batch with no matches schedules no flush.
     */
    @MainThread
    private fun enqueueKeywordMatchedLines(lines: List<String>): Boolean {
        var matchedCount = 0
        lines.forEach { line ->
            if (matchesKeyword(line)) {
                pendingVisibleLines.add(line)
                matchedCount++
            }
        }
        if (matchedCount > 0) {
            updateBacklogIndicator()
        }
        return matchedCount > 0
    }

    @MainThread
    private fun trimPendingVisibleLinesTo(limit: Int) {
        val overflow = pendingVisibleLines.size - limit
        if (overflow > 0) {
            pendingVisibleLines.subList(0, overflow).clear()
        }
    }

    /**
     * Without a filter the whole list (at most 120) goes in one batch. With a filter it takes up
     * to 120 per flush. Example: 300 pending drain as 120, 120 and 60 over three flushes about 180
     * ms apart.
     */
    @MainThread
    private fun takePendingLinesForFlush(): List<String> {
        if (!isKeywordFilterActive()) {
            val batch = pendingVisibleLines.toList()
            pendingVisibleLines.clear()
            return batch
        }

        val batchSize = minOf(pendingVisibleLines.size, KEYWORD_FLUSH_CHUNK_SIZE)
        val batch = pendingVisibleLines.subList(0, batchSize).toList()
        pendingVisibleLines.subList(0, batchSize).clear()
        return batch
    }

    /**
     * Converts dp to pixels and truncates toward zero. Example: density 2.75 turns 4 dp into 11
     * px.
     */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).toInt()

    companion object {
        private const val PROXY_CMD_ASSET = "logcat_proxy_cmd.txt"
        private const val PROXY_START_SCRIPT_FILE = "lc_start.sh"
        private const val PROXY_STOP_SCRIPT_FILE = "lc_stop.sh"
        private const val PROXY_HOST = "127.0.0.1"
        private const val PROXY_PORT = 39527
        private const val PROXY_LOG_FILE = "/data/local/tmp/sensor_tool_proxy.log"
        private const val PROXY_PID_FILE = "/data/local/tmp/sensor_tool_proxy.pid"
        // Cap on fullLogBuffer, the source for rebuilding the view when the filter changes.
        private const val MAX_LOG_LINES = 1_500
        // Cap on rows held by the adapter.
        private const val MAX_VISIBLE_LINES = 400
        // Debounce delay between adapter updates, in milliseconds.
        private const val LOG_FLUSH_INTERVAL_MS = 180L
        // Size of the unfiltered pending list kept between flushes.
        private const val NO_KEYWORD_PENDING_LIMIT = 120
        // Most lines added to the adapter per flush while filtering.
        private const val KEYWORD_FLUSH_CHUNK_SIZE = 120
        private const val MAX_FILTER_HISTORY = 10
        private const val FILTER_HISTORY_PREFS = "logcat_debug_prefs"
        private const val FILTER_HISTORY_KEY = "filter_history"
        // Popup sizing values in dp, converted with the dp extension.
        private const val FILTER_HISTORY_ITEM_HEIGHT_DP = 36
        private const val FILTER_HISTORY_VERTICAL_PADDING_DP = 8
        private const val FILTER_HISTORY_POPUP_OFFSET_DP = 4
        private const val MAX_FILTER_HISTORY_POPUP_HEIGHT_DP = 220
        // ARGB colours for the backlog indicator, from idle grey through low, medium and high to
        // critical.
        private const val BACKLOG_COLOR_IDLE = 0xFF9E9E9E.toInt()
        private const val BACKLOG_COLOR_LOW = 0xFF2E7D32.toInt()
        private const val BACKLOG_COLOR_MEDIUM = 0xFFF9A825.toInt()
        private const val BACKLOG_COLOR_HIGH = 0xFFEF6C00.toInt()
        private const val BACKLOG_COLOR_CRITICAL = 0xFFC62828.toInt()
    }
}
