/*
 * Robolectric tests drive FileListActivity through its list, long-press options dialog, toolbar
 * menu and confirmation dialogs, using a small tree in the app's external files directory. setUp
 * writes one folder holding a CSV and two top-level files before the activity is built, so the
 * first listing already contains them. The helpers find rows by their displayed name and look
 * positions up again on every call, because the list reorders after each change. Every interaction
 * idles the main looper so that posted work and dialogs settle. Compression finishes
 * asynchronously, so those tests poll for the archive before they assert.
 */
package com.example.filemanager

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.example.sensorlist.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var base: File
    private lateinit var activity: FileListActivity
    private lateinit var list: ListView

    @Before
    fun setUp() {
        // Root of the tree and, as the save-path assertion shows, the activity's starting
        // directory; the !! makes setUp fail if no external files directory is available.
        base = app.getExternalFilesDir(null)!!
        File(base, "runs").mkdirs()
        File(base, "runs/a.csv").writeText("t,x\n1,2\n")
        File(base, "notes.txt").writeText("hello")
        File(base, "data.json").writeText("{}")
        // The files are written before setup(), which runs the activity through create, start and
        // resume, so the first listing already sees them.
        activity = Robolectric.buildActivity(FileListActivity::class.java).setup().get()
        list = activity.findViewById(R.id.listViewFiles)
    }

    /**
     * The main looper is paused under Robolectric, so posted work such as list refreshes and
     * dialog shows runs only when this drains the queue.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Casts each adapter item to FileManager.FileItem, so this throws if the adapter ever holds a
     * different item type.
     */
    private fun names() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as FileManager.FileItem).name }

    /**
     * Builds a fresh row view without a recycled view; an unknown name gives index -1, which
     * getView cannot serve.
     */
    private fun row(name: String): View = list.adapter.getView(names().indexOf(name), null, list)

    private fun path() = activity.findViewById<TextView>(R.id.textViewPath).text.toString()

    private fun click(name: String) {
        // With a null view this goes through the list's item-click listener: it opens a folder
        // normally, and toggles selection in multi-select mode.
        list.performItemClick(null, names().indexOf(name), 0)
        idle()
    }

    private fun menu(id: Int) {
        // Fires the toolbar item as if it were tapped, so the activity's menu handler runs.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    /** Long-presses [name] and picks [option] in the options dialog; returns the options offered. */
    private fun option(name: String, option: String): List<String> {
        val position = names().indexOf(name)
        // Calls the long-click listener directly; the !! fails if the list has none.
        list.onItemLongClickListener!!.onItemLongClick(list, null, position, 0)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Each options entry is a Pair whose second value is the label shown; only those labels
        // are returned.
        val options = (0 until dialog.listView.adapter.count).map {
            @Suppress("UNCHECKED_CAST")
            (dialog.listView.adapter.getItem(it) as Pair<Int, String>).second
        }
        // When the option is absent nothing is clicked, which lets a caller check that an entry is
        // not offered.
        if (option in options) {
            dialog.listView.performItemClick(null, options.indexOf(option), 0)
            idle()
        }
        return options
    }

    private fun confirm(text: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Prefers the standard edit id and searches the dialog only when it is missing; a non-null
        // setText result stops the fallback from running as well.
        text?.let { dialog.findViewById<EditText>(android.R.id.edit)?.setText(it) ?: findEditText(dialog).setText(it) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun findEditText(dialog: AlertDialog): EditText {
        // Depth-first search that returns the first EditText in view order.
        fun search(view: View): EditText? = when (view) {
            is EditText -> view
            is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { search(view.getChildAt(it)) }
            else -> null
        }
        return search(dialog.window!!.decorView)!!
    }

    private fun waitForFile(file: File) {
        // Polls every 20 ms for up to 5 s and does not fail on timeout; later assertions do. The
        // extra 100 ms gives the writer time to finish before ZipFile reads the archive, and idle
        // runs the posted list refresh.
        val deadline = System.currentTimeMillis() + 5_000
        while (!file.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Thread.sleep(100)
        idle()
    }

    @Test
    fun browseListsFoldersFirstWithTypeSizeAndDateAndFollowsThePath() {
        // Folders come before files, and files are in name order: data.json before notes.txt.
        assertEquals(listOf("runs", "data.json", "notes.txt"), names())
        assertTrue(activity.findViewById<TextView>(R.id.textView_save_path).text.contains(base.toString()))
        val notes = row("notes.txt")
        assertEquals("TXT", notes.findViewById<TextView>(R.id.textViewIconLabel).text)
        // "hello" is five bytes, so the size reads "5 B".
        assertEquals("5 B", notes.findViewById<TextView>(R.id.textViewFileSize).text)
        assertTrue(notes.findViewById<TextView>(R.id.textViewFileDate).text.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")))
        assertEquals("JSON", row("data.json").findViewById<TextView>(R.id.textViewIconLabel).text)
        // A folder shows its entry count instead of a byte size, and its icon label is empty.
        assertEquals("1项", row("runs").findViewById<TextView>(R.id.textViewFileSize).text)
        assertEquals("", row("runs").findViewById<TextView>(R.id.textViewIconLabel).text)
        // The breadcrumb starts at the base directory's own name, "files".
        assertEquals("files", path())

        click("runs")
        assertEquals("files > runs", path())
        assertEquals(listOf("a.csv"), names())
        assertEquals("CSV", row("a.csv").findViewById<TextView>(R.id.textViewIconLabel).text)
        // In a subfolder, back goes up one level instead of leaving the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("files", path())
        assertEquals("runs", names().first())

        click("runs")
        // Home also goes up one level; only at the root does it finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals("files", path())
        assertFalse(activity.isFinishing)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deleteAsksThenRemovesAFolderWithItsFiles() {
        // Choosing the option alone changes nothing; deletion waits for the positive button, and
        // it then removes the folder together with the file inside it.
        option("runs", "删除")
        assertTrue(File(base, "runs").exists())
        confirm()
        assertFalse(File(base, "runs").exists())
        assertEquals(listOf("data.json", "notes.txt"), names())
    }

    @Test
    fun compressMakesAZipBesideTheItemHoldingItsEntries() {
        option("runs", "压缩")
        val zip = File(base, "runs.zip")
        waitForFile(zip)
        // Entries are stored under the folder's name, so a.csv appears as "runs/a.csv".
        assertEquals(listOf("a.csv"), ZipFile(zip).use { z -> z.entries().toList().map { it.name } }.map { it.substringAfter("runs/") })
        assertEquals("runs/a.csv", ZipFile(zip).use { it.entries().nextElement().name })
        assertTrue("runs.zip" in names())

        // A zip compressed again keeps its data; the new archive takes its whole name.
        val size = zip.length()
        option("runs.zip", "压缩")
        waitForFile(File(base, "runs.zip.zip"))
        assertEquals(size, zip.length())
        assertEquals("runs.zip", ZipFile(File(base, "runs.zip.zip")).use { it.entries().nextElement().name })
    }

    @Test
    fun renameKeepsTheExtensionAndRefusesEmptyTakenOrInvalidNames() {
        option("notes.txt", "重命名")
        confirm("memo")
        assertTrue(File(base, "memo.txt").exists())
        assertTrue("memo.txt" in names())

        for ((name, toast) in listOf("  " to "名称不能为空", "data.json" to "重命名失败，可能重名或包含非法字符", "a:b" to "重命名失败，可能重名或包含非法字符")) {
            option("memo.txt", "重命名")
            confirm(name)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertTrue(File(base, "memo.txt").exists())
        }
        assertEquals("{}", File(base, "data.json").readText())

        // Renaming a folder keeps its contents under the new name.
        option("runs", "重命名")
        confirm("sessions")
        assertTrue(File(base, "sessions/a.csv").exists())
    }

    @Test
    fun shareOpensTheChooserWithAContentUriAndFoldersAreNotOffered() {
        option("notes.txt", "分享")
        // nextStartedActivity pops the most recently started intent, here the chooser wrapping the
        // send intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The stream is a FileProvider content URI, and reading it through the content resolver
        // returns the file's text.
        assertEquals("com.example.sensorlist.fileprovider", uri.authority)
        assertEquals("hello", app.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() })

        // A folder's options list has no share entry, so option() clicks nothing and returns the
        // list without it.
        assertFalse("分享" in option("runs", "分享"))
    }

    @Test
    fun multiSelectDeletesOrCompressesTheChosenItemsAndRefreshShowsNewFiles() {
        // Multi-select mode shows a checkbox on each row, and row clicks then select instead of
        // opening.
        menu(R.id.menu_multi_select)
        assertEquals(View.VISIBLE, row("notes.txt").findViewById<View>(R.id.checkBoxFile).visibility)
        click("notes.txt")
        click("data.json")
        menu(R.id.menu_compress_selected)
        confirm()
        // The archive is named after the first selected item in list order.
        val zip = File(base, "data.zip")
        waitForFile(zip)
        // Items chosen in multi-select are stored at the top level of the archive, with no folder
        // prefix.
        assertEquals(setOf("notes.txt", "data.json"), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })
        // Compressing the selection leaves multi-select mode, so the checkboxes hide again.
        assertEquals(View.GONE, row("notes.txt").findViewById<View>(R.id.checkBoxFile).visibility)

        menu(R.id.menu_multi_select)
        click("data.zip")
        click("notes.txt")
        menu(R.id.menu_delete_selected)
        confirm()
        // data.zip and notes.txt are gone, and the remaining rows keep folder-first order.
        assertEquals(listOf("runs", "data.json"), names())
        assertFalse(zip.exists())

        // A file made outside the activity is not listed until the refresh item reloads the
        // directory.
        File(base, "later.txt").writeText("x")
        menu(R.id.menu_refresh)
        assertTrue("later.txt" in names())
    }
}
