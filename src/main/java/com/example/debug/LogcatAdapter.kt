/*
 * Shows log text lines in a RecyclerView, one TextView row per line, backed by a single list the
 * adapter owns. replaceData swaps the whole list, appendLines adds to the end, trimStart drops
 * lines from the front and clearAll empties it. Each mutator except replaceData reports only the
 * exact range it changed.
 */
package com.example.debug

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.sensorlist.R

class LogcatAdapter : RecyclerView.Adapter<LogcatAdapter.LogcatViewHolder>() {

    /**
     * Every mutator changes this list before it notifies, so the positions RecyclerView receives
     * match the contents.
     */
    private val logLines = mutableListOf<String>()

    class LogcatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textLogLine: TextView = view.findViewById(R.id.textLogLine)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogcatViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_logcat_line, parent, false)
        return LogcatViewHolder(view)
    }

    override fun onBindViewHolder(holder: LogcatViewHolder, position: Int) {
        holder.textLogLine.text = logLines[position]
    }

    override fun getItemCount(): Int = logLines.size

    fun replaceData(lines: List<String>) {
        logLines.clear()
        logLines.addAll(lines)
        notifyDataSetChanged()
    }

    fun appendLines(lines: List<String>) {
        if (lines.isEmpty()) return
        // The old size is the first new position: with 10 lines, adding 3 notifies positions 10 to
        // 12.
        val start = logLines.size
        logLines.addAll(lines)
        notifyItemRangeInserted(start, lines.size)
    }

    fun trimStart(count: Int) {
        if (count <= 0 || logLines.isEmpty()) return
        // The count is capped at the list size, so trimStart(50) on 20 lines removes 20 and
        // notifies (0, 20).
        val removeCount = count.coerceAtMost(logLines.size)
        repeat(removeCount) { logLines.removeAt(0) }
        notifyItemRangeRemoved(0, removeCount)
    }

    fun clearAll() {
        val size = logLines.size
        // Returns early on an empty list so no zero-count removal is reported.
        if (size == 0) return
        logLines.clear()
        notifyItemRangeRemoved(0, size)
    }
}
