package com.example.debug

import android.os.Handler
import android.os.Looper
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Reads newline-delimited text from a TCP socket on a background thread and posts batches of lines
 * to mainHandler's thread.
 */
class LogcatStreamController(
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
) {

    companion object {
        const val DEFAULT_HOST = "127.0.0.1"
        const val DEFAULT_PORT = 39527
        private const val CONNECT_TIMEOUT_MS = 1500
        private const val DELIVERY_BATCH_SIZE = 32
        private const val DELIVERY_BATCH_WINDOW_MS = 80L
    }

    /**
     * Volatile because the caller writes it, and the reader thread and posted runnables read it.
     */
    @Volatile
    private var isStopped = true
    /**
     * Volatile because each reader thread compares it with its own socket: stop() or a later
     * start() replaces it, which ends that reader's run.
     */
    @Volatile
    private var socket: Socket? = null
    private var readerThread: Thread? = null

    fun start(
        host: String = DEFAULT_HOST,
        port: Int = DEFAULT_PORT,
        onLines: (List<String>) -> Unit,
        onError: (String) -> Unit
    ): Boolean {
        stop()
        return try {
            isStopped = false
            val s = Socket().apply {
                connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            }
            socket = s

            readerThread = thread(name = "LogcatStreamReader") {
                val pendingLines = ArrayList<String>(DELIVERY_BATCH_SIZE)
                var lastDeliveryAt = System.currentTimeMillis()

                fun isStale() = isStopped || socket !== s

                fun dispatchPendingLines() {
                    if (pendingLines.isEmpty() || isStale()) return
                    val batch = pendingLines.toList()
                    pendingLines.clear()
                    lastDeliveryAt = System.currentTimeMillis()
                    mainHandler.post {
                        // Checked again on delivery, so a batch queued before stop() or a later
                        // start() is dropped.
                        if (!isStale()) {
                            onLines(batch)
                        }
                    }
                }
                try {
                    s.getInputStream().bufferedReader().use { reader ->
                        while (!isStale()) {
                            val line = reader.readLine() ?: break
                            pendingLines.add(line)

                            // Deliver in batches, by count or elapsed time, to limit main-thread posts
                            val now = System.currentTimeMillis()
                            // Flushes at 32 lines, after 80 ms since the last delivery, or when no
                            // further input is waiting, so the end of a burst shows at once.
                            val shouldFlush = pendingLines.size >= DELIVERY_BATCH_SIZE ||
                                (now - lastDeliveryAt) >= DELIVERY_BATCH_WINDOW_MS ||
                                !reader.ready()
                            if (shouldFlush) {
                                dispatchPendingLines()
                            }
                        }
                    }

                    // End of stream while still running means the proxy closed the connection.
                    // The last lines are delivered first, and the error is queued behind them.
                    if (!isStale()) {
                        dispatchPendingLines()
                        mainHandler.post {
                            onError("日志代理已断开")
                        }
                    }
                } catch (e: Exception) {
                    // stop() closes the socket, which makes readLine throw. isStopped then keeps
                    // that from being reported as an error, and so does a later start().
                    if (!isStale()) {
                        dispatchPendingLines()
                        mainHandler.post {
                            onError(e.message ?: "读取日志失败")
                        }
                    }
                }
            }
            // true only means the connection succeeded. Later read failures arrive through
            // onError.
            true
        } catch (e: Exception) {
            isStopped = true
            mainHandler.post {
                onError(e.message ?: "连接日志代理失败")
            }
            false
        }
    }

    fun stop() {
        isStopped = true
        // Closing the socket ends a blocked readLine. An interrupt alone does not end a blocking
        // socket read.
        socket?.close()
        socket = null
        readerThread?.interrupt()
        readerThread = null
    }
}
