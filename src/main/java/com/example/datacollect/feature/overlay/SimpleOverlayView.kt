/*
 * Draws the overlay content as a vertical stack: a bold title and a smaller body on a translucent
 * dark background. update rewrites both texts on every call, hides the title row when the title is
 * blank, and lists the entries one per line.
 */
package com.example.datacollect.feature.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class SimpleOverlayView(context: Context) : LinearLayout(context) {

    private val titleTextView: TextView
    private val contentTextView: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.START
        setPadding(dp(12), dp(10), dp(12), dp(10))
        setBackgroundColor(Color.parseColor("#CC1F1F1F"))
        elevation = dp(6).toFloat()

        titleTextView = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTypeface(typeface, Typeface.BOLD)
        }
        contentTextView = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }

        addView(
            titleTextView,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        )
        addView(
            contentTextView,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        )
    }

    fun update(title: String, entries: List<Pair<String, String>>) {
        titleTextView.text = title
        // GONE also removes the row's space, so a blank title leaves only the body.
        titleTextView.visibility = if (title.isBlank()) GONE else VISIBLE
        contentTextView.text = if (entries.isEmpty()) {
            "暂无数据"
        } else {
            // Entries with a blank key show only the value; others show "key: value". For example,
            // ("", "a") and ("k", "b") give "a" and then "k: b".
            entries.joinToString(separator = "\n") { (key, value) ->
                if (key.isBlank()) value else "$key: $value"
            }
        }
    }

    /**
     * Converts dp to whole pixels by truncation: 10 dp at density 2.625 is 26.25, which becomes 26
     * px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }
}
