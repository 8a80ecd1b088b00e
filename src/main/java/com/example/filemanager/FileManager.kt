/*
 * Works on files inside the app's external files directory. It lists a folder as FileItem values,
 * deletes files and folders recursively, renames after checking the new name, packs items into a
 * zip beside the first item, and builds a share Intent through FileProvider. Each operation
 * rebuilds a File from FileItem.path. Nothing updates that path after a rename or delete, so items
 * from an earlier listing go stale and the folder should be listed again.
 */
package com.example.filemanager

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FileManager(private val context: Context) {

    companion object {
        private const val TAG = "FileManager"
        /**
         * Chunk size in bytes for each read-and-write step when copying a file into the archive,
         * so 8192 bytes at a time.
         */
        private const val ZIP_BUFFER_SIZE = 8 * 1024
    }

    // 获取基础目录（外部存储的应用专属目录）
    fun getBaseDirectory(): File? {
        // Android returns null here when shared storage is not currently available, so callers
        // must handle a null base directory.
        return context.getExternalFilesDir(null)
    }

    // 获取目录下的所有文件和文件夹
    fun getFilesInDirectory(directory: File?): List<FileItem> {
        val files = mutableListOf<FileItem>()
        
        // A null, missing or non-directory argument gives an empty list instead of an error.
        if (directory == null || !directory.exists() || !directory.isDirectory) {
            return files
        }

        // listFiles() returns null on an I/O error, which also leaves the list empty. itemCount
        // counts only direct children, and an unreadable subfolder shows 0. In the sort below,
        // true sorts above false, and names compare case-sensitively, so "Zeta" comes before
        // "alpha".
        directory.listFiles()?.forEach { file ->
            val items = if (file.isDirectory) file.listFiles()?.size ?: 0 else 0
            files.add(
                FileItem(
                    name = file.name,
                    path = file.absolutePath,
                    isDirectory = file.isDirectory,
                    size = if (file.isFile) file.length() else 0,
                    lastModified = file.lastModified(),
                    itemCount = items
                )
            )
        }

        // 目录排在前面，然后按名称排序
        return files.sortedWith(compareByDescending<FileItem> { it.isDirectory }.thenBy { it.name })
    }

    // 删除文件或文件夹
    fun deleteFile(fileItem: FileItem): Boolean {
        val file = File(fileItem.path)
        // A path that no longer exists reports failure without touching anything.
        if (!file.exists()) return false
        
        return if (file.isDirectory) {
            deleteDirectory(file)
        } else {
            file.delete()
        }
    }

    // 递归删除目录
    private fun deleteDirectory(directory: File): Boolean {
        directory.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                deleteDirectory(file)
            } else {
                file.delete()
            }
        }
        // Failures on children are ignored, but the folder's own delete fails while anything
        // remains in it, so false means a partial removal in which some children may already be
        // gone.
        return directory.delete()
    }

    // 重命名目录到用户选择的名字
    fun renameDirectory(fileItem: FileItem, newName: String): Boolean {
        // The early returns inside try leave the function directly, and the catch turns exceptions
        // such as a SecurityException into false.
        return try {
            val target = File(fileItem.path)
            if (!target.exists() || !target.isDirectory) {
                Log.e(TAG, "重命名失败：目标不存在或不是目录 ${fileItem.path}")
                return false
            }

            val trimmed = newName.trim()
            if (trimmed.isEmpty()) {
                Log.e(TAG, "重命名失败：新名称为空")
                return false
            }

            // 禁止非法文件名字符
            val invalidChars = Regex("[\\/:*?\"<>|]")
            // The checked characters include '/', so the new name cannot point into another
            // directory.
            if (invalidChars.containsMatchIn(trimmed)) {
                Log.e(TAG, "重命名失败：新名称包含非法字符 $trimmed")
                return false
            }

            val parent = target.parentFile
            val renamed = File(parent, trimmed)

            // An existing entry with the new name is treated as failure, rather than leaving
            // renameTo to decide whether to replace it.
            if (renamed.exists()) {
                Log.e(TAG, "重命名失败：目标名称已存在 ${renamed.absolutePath}")
                return false
            }

            // 失败时返回 false
            val ok = target.renameTo(renamed)
            if (!ok) {
                Log.e(TAG, "重命名失败：renameTo 返回 false")
            }
            ok
        } catch (e: Exception) {
            Log.e(TAG, "重命名目录异常：${e.message}", e)
            false
        }
    }

    // 重命名文件到用户选择的名字
    fun renameFile(fileItem: FileItem, newName: String): Boolean {
        return try {
            val target = File(fileItem.path)
            if (!target.exists() || !target.isFile) {
                Log.e(TAG, "重命名失败：目标不存在或不是文件 ${fileItem.path}")
                return false
            }

            val trimmed = newName.trim()
            if (trimmed.isEmpty()) {
                Log.e(TAG, "重命名失败：新名称为空")
                return false
            }

            val invalidChars = Regex("[\\/:*?\"<>|]")
            if (invalidChars.containsMatchIn(trimmed)) {
                Log.e(TAG, "重命名失败：新名称包含非法字符 $trimmed")
                return false
            }

            // 保留原扩展名（自动添加）：用户输入不含 '.' 时自动拼接原扩展名
            val originalExt = target.extension // 不含点
            // For "report.txt", input "final" becomes "final.txt" and "final.md" stays as typed.
            // For "notes" without an extension, "draft" stays "draft". For "a.tar.gz" only "gz"
            // counts as the extension.
            val finalName = if (originalExt.isNotEmpty() && !trimmed.contains('.')) {
                "$trimmed.$originalExt"
            } else trimmed

            val renamed = File(target.parentFile, finalName)
            if (renamed.exists()) {
                Log.e(TAG, "重命名失败：目标名称已存在 ${renamed.absolutePath}")
                return false
            }

            val ok = target.renameTo(renamed)
            if (!ok) Log.e(TAG, "重命名失败：renameTo 返回 false")
            ok
        } catch (e: Exception) {
            Log.e(TAG, "重命名文件异常：${e.message}", e)
            false
        }
    }

    // 压缩单个文件
    fun compressFile(fileItem: FileItem): File? {
        return compressFiles(listOf(fileItem))
    }

    // 压缩多个文件和文件夹
    fun compressFiles(fileItems: List<FileItem>): File? {
        // An empty selection produces no archive.
        if (fileItems.isEmpty()) return null
        
        return try {
            val files = fileItems.map { File(it.path) }
            // If any item has vanished, nothing is written and null is returned.
            if (files.any { !it.exists() }) return null

            // 确定输出文件名
            val firstFile = files[0]
            val baseName = if (firstFile.isDirectory) {
                firstFile.name
            } else {
                val dotIndex = firstFile.name.lastIndexOf('.')
                if (dotIndex > 0) firstFile.name.substring(0, dotIndex) else firstFile.name
            }
            // The archive is written next to the first item and named after it without its last
            // extension. "data.csv" gives "data.zip", and ".bashrc" keeps its whole name because
            // dotIndex 0 fails the > 0 test. An existing file with that name is overwritten, unless
            // it is one of the items: "data.zip" itself gives "data.zip.zip".
            val zipFile = File(firstFile.parent, "$baseName.zip")
                .let { if (it in files) File(firstFile.parent, "${firstFile.name}.zip") else it }
            
            val fos = FileOutputStream(zipFile)
            val zos = ZipOutputStream(BufferedOutputStream(fos))

            try {
                // Each item enters the archive under its bare name. Two selected items with the
                // same name therefore give a duplicate entry, which ZipOutputStream rejects with
                // an exception, so the archive is deleted and null is returned.
                files.forEach { file ->
                    if (file.isDirectory) {
                        addDirectoryToZip(file, file.name, zos)
                    } else {
                        addFileToZip(file, file.name, zos)
                    }
                }

                // Closing zos writes the zip's central directory and closes fos through the
                // buffered stream, so the later fos.close() is a second close of an already closed
                // stream.
                zos.close()
            } catch (e: Exception) {
                // A failed archive is closed and removed, not left behind half written.
                fos.close()
                zipFile.delete()
                // The rethrow sends the failure to the outer catch, which logs it and returns
                // null.
                throw e
            }
            fos.close()
            zipFile
        } catch (e: Exception) {
            Log.e(TAG, "压缩文件失败: ${e.message}", e)
            null
        }
    }

    // 添加单个文件到ZIP
    private fun addFileToZip(file: File, entryName: String, zos: ZipOutputStream) {
        // The input stream is closed in finally even when a write fails. closeEntry is reached
        // only after a successful copy.
        val bis = BufferedInputStream(file.inputStream())
        try {
            val entry = ZipEntry(entryName)
            zos.putNextEntry(entry)

            val buffer = ByteArray(ZIP_BUFFER_SIZE)
            var bytesRead: Int
            // read returns -1 at end of file. Each pass writes only the bytesRead bytes actually
            // filled.
            while (bis.read(buffer).also { bytesRead = it } != -1) {
                zos.write(buffer, 0, bytesRead)
            }
        } finally {
            bis.close()
        }
        zos.closeEntry()
    }

    // 递归添加文件夹到ZIP
    private fun addDirectoryToZip(directory: File, parentPath: String, zos: ZipOutputStream) {
        // Only files become entries, so an empty folder, or one that cannot be listed, leaves no
        // trace in the archive.
        directory.listFiles()?.forEach { file ->
            val folderPath = "$parentPath/${file.name}"
            if (file.isDirectory) {
                addDirectoryToZip(file, folderPath, zos)
            } else {
                addFileToZip(file, folderPath, zos)
            }
        }
    }

    // 创建分享Intent
    fun createShareIntent(file: File): Intent? {
        if (!file.exists()) return null

        // The authority must match a FileProvider declared in the manifest. getUriForFile throws
        // an IllegalArgumentException for a file outside its configured paths, and nothing here
        // catches it.
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, file)

        return Intent(Intent.ACTION_SEND).apply {
            type = getMimeType(file.name)
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI without storage
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    // 获取文件MIME类型
    private fun getMimeType(fileName: String): String {
        // Without a dot the extension is empty and falls to octet-stream. "Data.CSV" becomes "csv"
        // and maps to text/csv.
        val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when (extension) {
            "txt" -> "text/plain"
            "csv" -> "text/csv"
            "json" -> "application/json"
            "zip" -> "application/zip"
            else -> "application/octet-stream"
        }
    }

    // 数据类：表示文件或文件夹项
    data class FileItem(
        val name: String,
        val path: String,
        val isDirectory: Boolean,
        val size: Long,
        val lastModified: Long,
        var isSelected: Boolean = false,
        var itemCount: Int = 0  // 文件夹内的项数
    ) {
        fun getFormattedSize(): String {
            if (isDirectory) {
                // A folder shows its direct child count, such as "3项", instead of a byte size.
                return "${itemCount}项"
            }
            
            return when {
                // Thresholds are powers of 1024, so 1023 shows "1023 B" and 1536 shows "1.50 KB".
                // String.format follows the default locale, so some devices show "1,50 KB".
                size < 1024 -> "$size B"
                size < 1024 * 1024 -> "${String.format("%.2f", size / 1024f)} KB"
                size < 1024 * 1024 * 1024 -> "${String.format("%.2f", size / (1024f * 1024f))} MB"
                else -> "${String.format("%.2f", size / (1024f * 1024f * 1024f))} GB"
            }
        }

        fun getFormattedLastModified(): String {
            // A new formatter is made on each call, so callers share no formatter state. The time
            // is shown in the device's default time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            return sdf.format(Date(lastModified))
        }
    }
}
