/*
 * Lists saved filter keywords with tap and delete actions. Tapping a row passes its keyword to
 * onSelect, and tapping its delete view passes it to onDelete. Neither callback changes the list
 * here, so the owner must call replaceData again to show a deletion.
 */
package com.example.debug

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.sensorlist.R

class LogcatFilterHistoryAdapter(
    private val onSelect: (String) -> Unit,
    private val onDelete: (String) -> Unit
) : RecyclerView.Adapter<LogcatFilterHistoryAdapter.FilterHistoryViewHolder>() {

    private val items = mutableListOf<String>()

    class FilterHistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textHistoryKeyword: TextView = view.findViewById(R.id.textHistoryKeyword)
        val buttonDeleteHistory: TextView = view.findViewById(R.id.buttonDeleteHistory)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterHistoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_logcat_filter_history, parent, false)
        return FilterHistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: FilterHistoryViewHolder, position: Int) {
        val item = items[position]
        holder.textHistoryKeyword.text = item
        // Listeners are set again on every bind because holders are reused. Each captures the
        // keyword shown at bind time, not the position.
        holder.itemView.setOnClickListener { onSelect(item) }
        holder.buttonDeleteHistory.setOnClickListener { onDelete(item) }
    }

    override fun getItemCount(): Int = items.size

    fun replaceData(historyItems: List<String>) {
        items.clear()
        items.addAll(historyItems)
        // The whole list is swapped with no per-item diff, so every row is redrawn.
        notifyDataSetChanged()
    }
}
