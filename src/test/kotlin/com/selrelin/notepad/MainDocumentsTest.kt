/*
 * Exercises MainActivity's documents end to end: tabs that keep their own text, new, open, save
 * and save-as through the storage access framework, reopening from Recent, sharing, and colour
 * preferences. The Storage provider under AUTH plays the phone's storage, keeping each document as
 * a file under filesDir/saf named by its document id, while the shadow resolver serves streams for
 * the two URIs the tests read or write. Helpers open the More popup, answer whichever picker the
 * activity started with a chosen result, and reach views inside the save_as sheet.
 */
package com.selrelin.notepad

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import com.google.android.material.shape.MaterialShapeDrawable
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class MainDocumentsTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val cp1251 = Charset.forName("windows-1251")

    private val tree = DocumentsContract.buildTreeDocumentUri(AUTH, "docs")
    /**
     * A plain document URI, not under the tree, for the file that tests open.
     */
    private val cpUri = DocumentsContract.buildDocumentUri(AUTH, "docs/cp1251.txt")

    @Before fun storage() {
        File(app.filesDir, "saf/docs").mkdirs()
        saf("docs/cp1251.txt").writeBytes("Привет, мир".toByteArray(cp1251))
        Robolectric.setupContentProvider(Storage::class.java, AUTH)
        // The notes.txt URI is built from the tree in the same way Storage.call builds the created
        // child (parent id + "/" + name), so the app's writes after save-as land in
        // saf/docs/notes.txt.
        for ((uri, id) in listOf(cpUri to "docs/cp1251.txt", DocumentsContract.buildDocumentUriUsingTree(tree, "docs/notes.txt") to "docs/notes.txt"))
            shadowOf(app.contentResolver).apply {
                registerInputStreamSupplier(uri) { saf(id).inputStream() }
                registerOutputStreamSupplier(uri) { saf(id).outputStream() }
            }
    }

    private fun saf(id: String) = File(app.filesDir, "saf/$id")
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun MainActivity.text() = binding.editor.text.toString()
    private fun MainActivity.name() = binding.tvCurrentFileName.text.toString()

    private fun start(setup: PrefsManager.() -> Unit): ActivityController<MainActivity> {
        // Prefs are written before building the activity, which reads them while starting; idle()
        // then runs the work it posted.
        PrefsManager(app).apply { autoCheckUpdates = false; permissionsRequested = true; setup() }
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    private fun MainActivity.more(id: Int) {
        binding.btnMore.performClick()
        // Runs the popup item by its id without clicking the popup itself.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0)
        idle()
    }

    /** Answers the picker just started (checking its action) as the system would. */
    private fun MainActivity.pick(action: String, result: Intent) {
        // Takes the pending request off the queue, so each pick answers exactly the next request
        // the activity started.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, result)
        idle()
    }

    /**
     * Finds the save-as sheet by its fragment tag; the cast or requireView() fails if no sheet
     * with a view is present.
     */
    private fun MainActivity.sheet(viewId: Int): View =
        (supportFragmentManager.findFragmentByTag("save_as") as SaveAsBottomSheet).requireView().findViewById(viewId)

    /** Opens Recent, clicks the row starting with [label] there and hands its result back. */
    private fun MainActivity.reopen(label: String) {
        more(R.id.menu_recent)
        val started = shadowOf(this).nextStartedActivityForResult
        val recent = Robolectric.buildActivity(RecentDocumentsActivity::class.java, started.intent).setup().get()
        val list = recent.findViewById<ListView>(R.id.listRecent)
        // Rows start with the document's name; a saved file's name is followed by a newline and an
        // unsaved one's by " (", which the callers' labels rely on.
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(label) }
        list.performItemClick(null, pos, 0)
        // The two activities are built separately, so Recent's result is handed back to
        // MainActivity by hand.
        shadowOf(this).receiveResult(started.intent, shadowOf(recent).resultCode, shadowOf(recent).resultIntent)
        idle()
    }

    @Test fun startShowsTabsOfWindowSettingsAndEachTabKeepsItsText() {
        val a = start { multiWindowEnabled = true; windowCount = 3 }.get()
        val tabs = a.binding.tabLayout
        assertEquals(View.VISIBLE, tabs.visibility)
        // Tab 1 has the plain default name, later tabs the numbered one.
        assertEquals(listOf(str(R.string.default_file_name), str(R.string.default_file_name_numbered, 2), str(R.string.default_file_name_numbered, 3)),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        a.binding.editor.setText("один два"); a.binding.editor.setSelection(4)
        tabs.getTabAt(2)!!.select()
        assertEquals("" to str(R.string.default_file_name_numbered, 3), a.text() to a.name())
        a.binding.editor.setText("три")
        tabs.getTabAt(0)!!.select()
        // Switching back restores both the tab's text and its caret position.
        assertEquals("один два" to 4, a.text() to a.binding.editor.selectionStart)
        tabs.getTabAt(2)!!.select()
        assertEquals("три", a.text())

        val single = start { multiWindowEnabled = false }.get().binding.tabLayout
        // With multiple windows off, one tab remains and the tab strip is hidden.
        assertEquals(1 to View.GONE, single.tabCount to single.visibility)
    }

    @Test fun newOpenSaveAndSaveAsWithTheDefaultEncoding() {
        val c = start { defaultEncoding = "windows-1251" }
        val a = c.get()
        a.binding.tabLayout.getTabAt(1)!!.select()
        a.binding.editor.setText("старое")
        a.more(R.id.menu_new)
        // New clears the selected tab and names it after its tab number: index 1 is named as
        // number 2.
        assertEquals(listOf("", str(R.string.default_file_name_numbered, 2), str(R.string.msg_new_doc)), listOf(a.text(), a.name(), toast()))

        a.binding.editor.setText("Заметка")
        a.more(R.id.menu_save)
        // Save on a never-saved document shows the save-as sheet; confirming without a folder only
        // toasts.
        a.sheet(R.id.btnSaveAsConfirm).performClick(); idle()
        assertEquals(str(R.string.msg_choose_folder_first), toast())

        a.more(R.id.menu_save_as)
        // The sheet's encoding starts at the default encoding preference.
        assertEquals("windows-1251", (a.sheet(R.id.spinnerEncoding) as Spinner).selectedItem)
        a.sheet(R.id.btnChooseFolder).performClick()
        a.pick(Intent.ACTION_OPEN_DOCUMENT_TREE, Intent().setData(tree))
        // The path field shows the tree's document id.
        assertEquals("docs", (a.sheet(R.id.etPath) as EditText).text.toString())
        (a.sheet(R.id.etFileName) as EditText).setText("notes.txt")
        a.sheet(R.id.btnSaveAsConfirm).performClick(); idle()
        // Read back with windows-1251: the save used the sheet's encoding.
        assertEquals("Заметка", saf("docs/notes.txt").readText(cp1251))
        assertEquals("notes.txt" to str(R.string.msg_saved_path, "docs/notes.txt"), a.name() to toast())

        a.binding.tabLayout.getTabAt(0)!!.select()
        a.more(R.id.menu_open)
        a.pick(Intent.ACTION_OPEN_DOCUMENT, Intent().setData(cpUri))
        // The opened file's bytes are decoded with the default encoding, windows-1251 here.
        assertEquals(listOf("Привет, мир", "cp1251.txt", str(R.string.msg_opened, "cp1251.txt")), listOf(a.text(), a.name(), toast()))
        a.binding.editor.setText("Привет, мир! До свидания.")
        a.more(R.id.menu_save)
        // Save on an opened document writes back to its URI without showing the sheet.
        assertEquals("Привет, мир! До свидания.", saf("docs/cp1251.txt").readText(cp1251))
        assertEquals(str(R.string.msg_saved, "cp1251.txt"), toast())

        // Rotated with the sheet open: the restored sheet, without the old screen's callbacks, closes.
        a.more(R.id.menu_save_as)
        val b = c.recreate().get().also { idle() }
        assertEquals(null, b.supportFragmentManager.findFragmentByTag("save_as"))
    }

    @Test fun recentReopensASavedFileInItsEncodingAndAnUnsavedSnapshot() {
        val c = start { multiWindowEnabled = false; defaultEncoding = "windows-1251" }
        val a = c.get()
        a.more(R.id.menu_open)
        a.pick(Intent.ACTION_OPEN_DOCUMENT, Intent().setData(cpUri))
        a.more(R.id.menu_new)
        a.binding.editor.setText("черновик")
        // Pausing stores the unsaved tab as a Recent snapshot.
        c.pause().resume()
        // Switching the default to UTF-8 shows that the reopened file is decoded with its recorded
        // encoding, not the current default.
        PrefsManager(app).defaultEncoding = "UTF-8"

        a.reopen("cp1251.txt\n")
        assertEquals("Привет, мир" to "cp1251.txt", a.text() to a.name())
        a.reopen(str(R.string.default_file_name) + " (")
        assertEquals("черновик" to str(R.string.default_file_name), a.text() to a.name())
    }

    @Test fun shareSendsTheTextAndSettingsColoursReachTheEditorOnResume() {
        val c = start { multiWindowEnabled = false }
        val a = c.get()
        a.binding.editor.setText("Текст для отправки")
        a.more(R.id.menu_share)
        val chooser = shadowOf(a).nextStartedActivity
        // The chooser carries the ACTION_SEND intent as its EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, str(R.string.share_chooser_title), Intent.ACTION_SEND, "Текст для отправки"),
            listOf(chooser.action, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString(), send.action, send.getStringExtra(Intent.EXTRA_TEXT)))

        // Stored defaults: dark background, red text, yellow buttons with black text.
        assertColours(a, R.color.scheme_dark_bg, R.color.red, R.color.yellow, Color.BLACK)
        PrefsManager(app).apply { colorScheme = "white"; fontColor = "green"; buttonColor = "blue" }
        // Colour changes are picked up on resume, without recreating the activity.
        c.pause().resume()
        assertColours(a, R.color.scheme_light_bg, R.color.green, R.color.blue, Color.WHITE)
    }

    /** Colours a background shows: a ColorDrawable's, or the tints inside a MaterialButton's layers. */
    private fun colours(d: Drawable?): List<Int> = when (d) {
        is ColorDrawable -> listOf(d.color)
        is MaterialShapeDrawable -> listOfNotNull(d.tintList?.defaultColor)
        is LayerDrawable -> (0 until d.numberOfLayers).flatMap { colours(d.getDrawable(it)) }
        is DrawableWrapper -> colours(d.drawable)
        else -> emptyList()
    }

    private fun assertColours(a: MainActivity, bg: Int, font: Int, button: Int, buttonText: Int) {
        val b = a.binding
        val buttons = listOf(b.btnActions, b.btnVoiceInput, b.btnMore)
        assertReadable(b.tvCurrentFileName)
        assertReadable(b.editor, b.editor.currentHintTextColor)
        // Expected and actual are each built as one list (background colours, text colour, then
        // for each button a has-button-colour flag and its text colour), so a single failure shows
        // every mismatch.
        assertEquals(listOf(listOf(a.getColor(bg)), a.getColor(font)) + buttons.flatMap { listOf(true, buttonText) },
            listOf(colours(b.rootLayout.background), b.editor.currentTextColor) + buttons.flatMap { listOf(a.getColor(button) in colours(it.background), it.currentTextColor) })
    }

    /**
     * The phone's storage: document ids are paths under filesDir/saf. DocumentsProvider's query is final and throws under
     * Robolectric, and closing a provider's file descriptor fails on JDK 17, so this is a plain provider and the test
     * hands the streams to the resolver.
     */
    class Storage : ContentProvider() {
        /**
         * The document id is read as a path under filesDir/saf, so "docs/notes.txt" maps to
         * saf/docs/notes.txt.
         */
        private fun file(uri: Uri) = File(context!!.filesDir, "saf/" + DocumentsContract.getDocumentId(uri))
        override fun onCreate() = true
        /**
         * Fills only COLUMN_DISPLAY_NAME with the file name; a projection without that column gets
         * a row with no values.
         */
        override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection ?: arrayOf(Document.COLUMN_DISPLAY_NAME)).apply { newRow().add(Document.COLUMN_DISPLAY_NAME, file(uri).name) }
        /** DocumentsContract.createDocument: extras "uri" (the parent) and the display name. */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            val parent = extras!!.getParcelable("uri", Uri::class.java)!!
            val child = DocumentsContract.buildDocumentUriUsingTree(parent,
                DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME))
            // Creates an empty file; the content is written later through the registered output
            // stream.
            file(child).createNewFile()
            return Bundle().apply { putParcelable("uri", child) }
        }
        /**
         * The remaining operations do nothing and report nothing changed.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
    }

    /**
     * Must match the authority used in the URI fields and in setupContentProvider.
     */
    companion object { const val AUTH = "com.selrelin.notepad.test.documents" }
}
