/*
 * Shows a file browser screen that lists the contents of a directory under a base directory from
 * FileManager and lets the user open subdirectories, go back, and delete, rename, compress or
 * share items. Navigation state is kept in two fields: currentDirectory is the folder being
 * listed, and breadcrumbs holds the names of folders entered from the base, in order. Every
 * navigation step changes both fields and then calls updateFileList and updatePathDisplay. A
 * multi-select mode changes what item taps, the back key and the toolbar menu do, and the menu is
 * rebuilt on each mode change. Compression runs on a plain worker thread and posts its result back
 * to the main thread.
 */
package com.example.filemanager

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.example.sensorlist.R

import java.io.File

class FileListActivity : AppCompatActivity() {

    /**
     * View references are assigned in onCreate before any listener or helper can run, so the
     * lateinit fields are always set when they are read.
     */
    private lateinit var listView: ListView
    private lateinit var textViewPath: TextView
    private lateinit var textViewEmpty: TextView
    private lateinit var textViewSavePath: TextView
    private lateinit var toolbar: Toolbar

    private lateinit var fileListAdapter: FileListAdapter
    private lateinit var fileManager: FileManager
    /**
     * Nullable because FileManager.getBaseDirectory returns a nullable File; it is passed to
     * getFilesInDirectory as is.
     */
    private var currentDirectory: File? = null
    /**
     * One name per level below the base directory. Entering a folder appends its name and goBack
     * removes the last one, so the list is also the relative path of currentDirectory.
     */
    private val breadcrumbs = mutableListOf<String>()

    /**
     * Mirrored into fileListAdapter.isMultiSelectMode by enter/exitMultiSelectMode; the two must
     * be changed together.
     */
    private var isMultiSelectMode = false

    companion object {
        private const val TAG = "FileListActivityTag"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_list)

        // 初始化视图
        toolbar = findViewById(R.id.toolbar)
        listView = findViewById(R.id.listViewFiles)
        textViewPath = findViewById(R.id.textViewPath)
        textViewEmpty = findViewById(R.id.textViewEmpty)
        textViewSavePath = findViewById(R.id.textView_save_path)

        setSupportActionBar(toolbar)

        window.statusBarColor = ContextCompat.getColor(this, R.color.primary_color)

        // 显示保存路径信息
        textViewSavePath.text = getString(R.string.data_save_path, getExternalFilesDir(null).toString())

        // 初始化文件管理器
        fileManager = FileManager(this)
        // The browser starts at the base directory with empty breadcrumbs, which is what the back
        // handlers treat as the root.
        currentDirectory = fileManager.getBaseDirectory()

        // 设置空布局视图
        listView.emptyView = textViewEmpty

        // 初始化Adapter
        fileListAdapter = FileListAdapter(this, ArrayList()) // 初始为空数据
        // The adapter starts empty and is filled by the updateFileList call near the end of
        // onCreate.
        listView.adapter = fileListAdapter

        // 处理返回键
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back is checked in a fixed order: leave multi-select first, then go up one
                    // level, and only at the root let the activity close.
                    if (isMultiSelectMode) {
                        exitMultiSelectMode()
                    } else if (breadcrumbs.isNotEmpty()) {
                        goBack()
                    } else {
                        // 如果在根目录，允许退出应用
                        isEnabled = false // 禁用当前回调
                        // The callback is turned off first so that re-dispatching reaches the
                        // default handler and does not re-enter this method.
                        onBackPressedDispatcher.onBackPressed() // 触发默认行为
                    }
                }
            }
        )

        // 设置ListView的点击监听器
        listView.setOnItemClickListener { _, _, position, _ ->
            val fileItem = fileListAdapter.getItem(position)!!

            // In multi-select mode a tap only toggles selection, even on folders. Outside it, taps
            // on plain files do nothing.
            if (isMultiSelectMode) {
                // 在多选模式下，切换选中状态
                fileItem.isSelected = !fileItem.isSelected
                // 通知适配器数据已更改
                fileListAdapter.notifyDataSetChanged()
            } else if (fileItem.isDirectory) {
                // 进入目录
                currentDirectory = File(fileItem.path)
                // The name is pushed after currentDirectory is set, so goBack can later rebuild
                // the parent path from the breadcrumbs alone.
                breadcrumbs.add(fileItem.name)
                updateFileList()
                updatePathDisplay()
            }
        }

        // 设置ListView的长按监听器
        listView.setOnItemLongClickListener { _, _, position, _ ->
            val fileItem = fileListAdapter.getItem(position)!!
            showFileOptionsDialog(fileItem)
            // Returning true consumes the long press, so the normal item click does not also fire.
            true
        }


        // 初始化文件列表
        updateFileList()

        // 初始化路径显示
        updatePathDisplay()

        // 设置ActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "文件管理"
    }

    /**
     * 更新文件列表显示
     */
    private fun updateFileList() {
        // The adapter is cleared and refilled rather than replaced, so the ListView keeps the same
        // adapter instance.
        val files = fileManager.getFilesInDirectory(currentDirectory)

        // 更新Adapter数据
        fileListAdapter.clear()
        fileListAdapter.addAll(files)
        fileListAdapter.notifyDataSetChanged()
    }

    /**
     * 更新路径显示
     */
    private fun updatePathDisplay() {
        // The path shown is relative to the base and always starts with the label "files". For
        // example, breadcrumbs ["logs", "2024"] give "files > logs > 2024".
        val pathBuilder = StringBuilder("files")

        for (crumb in breadcrumbs) {
            pathBuilder.append(" > $crumb")
        }

        textViewPath.text = pathBuilder.toString()
    }

    /**
     * 显示文件操作对话框
     */
    private fun showFileOptionsDialog(fileItem: FileManager.FileItem) {
        // Only files get the share option. The dialog handler dispatches on the label text, so
        // labels here must match the strings in the when block below.
        val options = if (fileItem.isDirectory) {
            listOf(
                Pair(R.drawable.ic_delete, "删除"),
                Pair(R.drawable.ic_zip, "压缩"),
                Pair(R.drawable.ic_edit, "重命名")
            )
        } else {
            listOf(
                Pair(R.drawable.ic_delete, "删除"),
                Pair(R.drawable.ic_zip, "压缩"),
                Pair(R.drawable.ic_edit, "重命名"),
                Pair(R.drawable.ic_share, "分享")
            )
        }

        val adapter = object : ArrayAdapter<Pair<Int, String>>(
            this,
            R.layout.item_dialog_file_option,
            options
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row view is reused when the list offers one; otherwise a new row is
                // inflated without attaching it to the parent.
                val view = convertView ?: this@FileListActivity.layoutInflater
                    .inflate(R.layout.item_dialog_file_option, parent, false)

                val item = getItem(position)!!
                val icon = view.findViewById<ImageView>(R.id.optionIcon)
                val text = view.findViewById<TextView>(R.id.optionText)

                icon.setImageResource(item.first)
                text.text = item.second

                return view
            }
        }


        AlertDialog.Builder(this)
            .setTitle("文件操作")
            .setAdapter(adapter) { _, which ->
                when (options[which].second) {
                    "删除" -> confirmDelete(fileItem)
                    "压缩" -> compressFile(fileItem)
                    "重命名" -> showRenameDialog(fileItem)
                    "分享" -> shareFile(fileItem)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }


    private fun showRenameDialog(fileItem: FileManager.FileItem) {
        val editText = EditText(this).apply {
            setText(fileItem.name)
            setSelection(fileItem.name.length)
        }

        // The dialog closes after the positive button whether or not the rename works, so errors
        // are only reported by a toast.
        AlertDialog.Builder(this)
            .setTitle("重命名")
            .setView(editText)
            .setPositiveButton("确定") { _, _ ->
                val newName = editText.text.toString().trim()
                // The name is trimmed first, so input made only of spaces is rejected here too.
                if (newName.isEmpty()) {
                    Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                // Directories and files go through different FileManager rename methods. Either
                // one returns false on failure and leaves the list unchanged.
                val success = if (fileItem.isDirectory) {
                    fileManager.renameDirectory(fileItem, newName)
                } else {
                    fileManager.renameFile(fileItem, newName)
                }

                if (success) {
                    Toast.makeText(this, "重命名成功", Toast.LENGTH_SHORT).show()
                    updateFileList()
                } else {
                    Toast.makeText(this, "重命名失败，可能重名或包含非法字符", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 确认删除
     */
    private fun confirmDelete(fileItem: FileManager.FileItem) {
        AlertDialog.Builder(this)
            .setTitle("删除确认")
            .setMessage("确定要删除${if (fileItem.isDirectory) "目录" else "文件"} '${fileItem.name}'吗？")
            .setPositiveButton("删除") { _, _ ->
                val success = fileManager.deleteFile(fileItem)
                if (success) {
                    Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show()
                    // The list is refreshed only after a successful delete; on failure the item
                    // stays on screen.
                    updateFileList()
                } else {
                    Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 压缩文件或目录
     */
    private fun compressFile(fileItem: FileManager.FileItem) {
        Toast.makeText(this, "开始压缩...", Toast.LENGTH_SHORT).show()

        // 在后台线程执行压缩操作
        Thread {
            // This call runs off the main thread. The list and the toasts are touched only inside
            // runOnUiThread, because views must be changed on the main thread.
            val result = fileManager.compressFile(fileItem)

            runOnUiThread {
                // A null result means compression failed. On success the list is reloaded so the
                // new output file shows up.
                if (result != null) {
                    Toast.makeText(this, "压缩成功：${result.name}", Toast.LENGTH_SHORT).show()
                    updateFileList()
                } else {
                    Toast.makeText(this, "压缩失败", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * 分享文件
     */
    private fun shareFile(fileItem: FileManager.FileItem) {
        // Directories are refused here as well, even though the options dialog does not offer
        // sharing for them.
        if (fileItem.isDirectory) {
            Toast.makeText(this, "目录不能直接分享，请先压缩", Toast.LENGTH_SHORT).show()
            return
        }

        val file = File(fileItem.path)
        val shareIntent = fileManager.createShareIntent(file)

        // createShareIntent returns null when it cannot build an intent, and that case is reported
        // as a missing file. Otherwise the user picks the target app from a chooser.
        if (shareIntent != null) {
            startActivity(Intent.createChooser(shareIntent, "分享文件"))
        } else {
            Toast.makeText(this, "分享失败，文件不存在", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 返回上一级目录
     */
    private fun goBack() {
        if (breadcrumbs.isNotEmpty()) {
            breadcrumbs.removeAt(breadcrumbs.size - 1)
            // The parent is rebuilt from the base path plus the remaining crumbs. For example,
            // base /data/files with crumbs [a, b] becomes /data/files/a after b is removed.
            currentDirectory = if (breadcrumbs.isEmpty()) {
                fileManager.getBaseDirectory()
            } else {
                // 由根目录和面包屑拼出上一级目录的路径
                val pathBuilder = StringBuilder()
                pathBuilder.append(fileManager.getBaseDirectory()?.absolutePath)
                for (crumb in breadcrumbs) {
                    pathBuilder.append(File.separator).append(crumb)
                }
                File(pathBuilder.toString())
            }

            updateFileList()
            updatePathDisplay()
        }
    }

    /**
     * 创建选项菜单
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_file_list, menu)
        return true
    }

    /**
     * 处理选项菜单项点击
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar Up button follows the same order as the back key, but at the root it
            // calls finish() directly.
            android.R.id.home -> {
                // 如果在多选模式下，返回键处理取消选择
                if (isMultiSelectMode) {
                    exitMultiSelectMode()
                } else if (breadcrumbs.isNotEmpty()) {
                    goBack()
                } else {
                    finish()
                }
                true
            }
            R.id.menu_refresh -> {
                updateFileList()
                true
            }
            R.id.menu_multi_select -> {
                enterMultiSelectMode()
                true
            }
            R.id.menu_delete_selected -> {
                deleteSelectedFiles()
                true
            }
            R.id.menu_compress_selected -> {
                compressSelectedFiles()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * 在menu准备显示前调用，可以在这里根据模式不同更改菜单项可见性
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Runs again after each invalidateOptionsMenu call, so the visible items always match the
        // current mode.
        super.onPrepareOptionsMenu(menu)

        // 根据当前模式控制菜单项的可见性
        menu?.findItem(R.id.menu_multi_select)?.isVisible = !isMultiSelectMode
        // In multi-select mode only the bulk delete and compress items are shown. Refresh and the
        // multi-select entry item are hidden.
        menu?.findItem(R.id.menu_delete_selected)?.isVisible = isMultiSelectMode
        menu?.findItem(R.id.menu_compress_selected)?.isVisible = isMultiSelectMode
        menu?.findItem(R.id.menu_refresh)?.isVisible = !isMultiSelectMode

        return true
    }

    /**
     * 进入多选模式
     */
    private fun enterMultiSelectMode() {
        isMultiSelectMode = true
        // The adapter flag changes how rows are drawn; the menu is then rebuilt through
        // invalidateOptionsMenu.
        fileListAdapter.isMultiSelectMode = true

        // 更新菜单项可见性
        invalidateOptionsMenu()
    }

    /**
     * 退出多选模式
     */
    private fun exitMultiSelectMode() {
        isMultiSelectMode = false
        fileListAdapter.isMultiSelectMode = false
        // Selections are cleared when leaving the mode, so the next multi-select session starts
        // with nothing selected.
        fileListAdapter.clearSelection()

        // 更新菜单项可见性
        invalidateOptionsMenu()
    }

    /**
     * 删除所有选中的文件
     */
    private fun deleteSelectedFiles() {
        // The selection is read before the dialog opens, so the confirmation count and the items
        // deleted are the same set.
        val selectedFiles = fileListAdapter.getSelectedFiles()
        if (selectedFiles.isEmpty()) {
            Toast.makeText(this, "没有选择任何文件", Toast.LENGTH_SHORT).show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("确认删除")
            .setMessage("确定要删除选中的${selectedFiles.size}个文件吗？")
            .setPositiveButton("删除") { _, _ ->
                var successCount = 0
                // Each item is deleted on its own and failures are skipped. The toast reports only
                // the number that succeeded, which can be fewer than the number selected.
                for (fileItem in selectedFiles) {
                    if (fileManager.deleteFile(fileItem)) {
                        successCount++
                    }
                }

                // The list is reloaded before the mode is left, so deleted rows disappear as the
                // checkboxes go away.
                updateFileList()
                exitMultiSelectMode()
                Toast.makeText(this, "成功删除${successCount}个文件", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 压缩所有选中的文件
     */
    private fun compressSelectedFiles() {
        val selectedFiles = fileListAdapter.getSelectedFiles()
        if (selectedFiles.isEmpty()) {
            Toast.makeText(this, "没有选择任何文件", Toast.LENGTH_SHORT).show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("确认压缩")
            .setMessage("确定要压缩选中的${selectedFiles.size}个文件吗？")
            .setPositiveButton("压缩") { _, _ ->
                // Compressed on a worker thread, as a single item is; the result is shown on the
                // main thread.
                Thread {
                    // Every selected item is passed in one call, and a single output file comes
                    // back, or null on failure.
                    val zipFile = fileManager.compressFiles(selectedFiles)
                    runOnUiThread {
                        if (zipFile != null) {
                            updateFileList()
                            // Multi-select mode is left only on success; after a failure the
                            // selection is kept so the user can try again.
                            exitMultiSelectMode()
                            Toast.makeText(this, "成功压缩文件为${zipFile.name}", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this, "压缩失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
