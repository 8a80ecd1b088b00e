/*
 * Shows file and folder entries as list rows, each with an icon, a short type label, the name,
 * size, date and a checkbox. Inflated rows keep a ViewHolder in their tag, so recycled rows skip
 * the view lookups. Selection lives in each item's isSelected flag. Checkbox clicks flip it,
 * getSelectedFiles reads it and clearSelection resets it. Changing multi-select mode or clearing
 * the selection redraws every row.
 */
package com.example.filemanager

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.example.sensorlist.R

class FileListAdapter(context: Context, fileItems: List<FileManager.FileItem>) :
    ArrayAdapter<FileManager.FileItem>(context, 0, fileItems) {

    /**
     * Setting this redraws all rows, so the checkboxes appear or hide at once.
     */
    var isMultiSelectMode: Boolean = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private class ViewHolder {
        lateinit var iconImageView: ImageView
        lateinit var iconLabelTextView: TextView
        lateinit var nameTextView: TextView
        lateinit var sizeTextView: TextView
        lateinit var dateTextView: TextView
        lateinit var checkBox: CheckBox
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        // With no recycled row, inflate one and cache its child views. A recycled row brings back
        // its holder from the tag.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_file_list, parent, false)
            holder = ViewHolder()
            holder.iconImageView = view.findViewById(R.id.imageViewFileIcon)
            holder.iconLabelTextView = view.findViewById(R.id.textViewIconLabel)
            holder.nameTextView = view.findViewById(R.id.textViewFileName)
            holder.sizeTextView = view.findViewById(R.id.textViewFileSize)
            holder.dateTextView = view.findViewById(R.id.textViewFileDate)
            holder.checkBox = view.findViewById(R.id.checkBoxFile)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val fileItem = getItem(position)
        if (fileItem != null) {
            if (fileItem.isDirectory) {
                holder.iconImageView.setImageResource(R.drawable.ic_folder)
                // The label is cleared because a recycled row may still show a file's label.
                holder.iconLabelTextView.text = ""
            } else {
                // Takes the text after the last dot, lowercased, so "Data.CSV" gives "csv" and
                // "a.tar.gz" gives "gz". Names with no dot fall to the generic icon and "FILE".
                val extension = fileItem.name.substringAfterLast('.', "").lowercase()
                val iconRes = when (extension) {
                    "csv" -> R.drawable.ic_file_csv
                    "txt" -> R.drawable.ic_file_txt
                    "zip" -> R.drawable.ic_file_zip
                    "json" -> R.drawable.ic_file_json
                    else -> R.drawable.ic_file
                }
                holder.iconImageView.setImageResource(iconRes)

                val labelText = when (extension) {
                    "csv" -> "CSV"
                    "txt" -> "TXT"
                    "zip" -> "ZIP"
                    "json" -> "JSON"
                    else -> "FILE"
                }
                holder.iconLabelTextView.text = labelText
            }

            holder.nameTextView.text = fileItem.name
            holder.sizeTextView.text = fileItem.getFormattedSize()
            holder.dateTextView.text = fileItem.getFormattedLastModified()
            
            holder.checkBox.visibility = if (isMultiSelectMode) View.VISIBLE else View.GONE
            // This is set on every bind because a recycled checkbox keeps the state of the row it
            // last showed.
            holder.checkBox.isChecked = fileItem.isSelected

            // The listener is replaced on each bind so it acts on this row's item. A click flips
            // only the item's flag, and the box shows its own tick without a redraw.
            holder.checkBox.setOnClickListener {
                fileItem.isSelected = !fileItem.isSelected
            }
        }

        return view
    }

    fun getSelectedFiles(): List<FileManager.FileItem> {
        val selected = mutableListOf<FileManager.FileItem>()
        // Checks every item in the adapter, not just the visible rows, and keeps list order.
        for (i in 0 until count) {
            getItem(i)?.let {
                if (it.isSelected) {
                    selected.add(it)
                }
            }
        }
        return selected
    }

    fun clearSelection() {
        for (i in 0 until count) {
            getItem(i)?.isSelected = false
        }
        // The redraw unticks any checkboxes still shown.
        notifyDataSetChanged()
    }
}
