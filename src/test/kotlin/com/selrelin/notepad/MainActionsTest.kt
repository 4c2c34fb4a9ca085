/*
 * Drives MainActivity the way a user does: through the dialog opened by its Actions button, the
 * More popup, swipes on the editor, caret moves with accessibility on, and a first start.
 * Preferences are written through a PrefsManager created before each activity starts, and later
 * writes such as setEnabledActions show up the next time the dialog opens. Helpers reopen the
 * dialog on every call and read the latest dialog or toast Robolectric recorded.
 */
package com.selrelin.notepad

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class MainActionsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = PrefsManager(ctx).apply { autoCheckUpdates = false; permissionsRequested = true }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun str(id: Int, vararg a: Any) = ctx.getString(id, *a)
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Leaves the actions dialog open; callers either click an item or dismiss it.
     */
    private fun menuLabels(a: MainActivity): List<String> {
        a.binding.btnActions.performClick(); idle()
        return shadowOf(dialog()).items.map { it.toString() }
    }
    private fun act(a: MainActivity, labelId: Int) {
        val i = menuLabels(a).indexOf(str(labelId))
        assertTrue("no ${str(labelId)}", i >= 0)
        shadowOf(dialog()).clickOnItem(i); idle()
    }
    private fun toasted(id: Int, vararg args: Any) = assertTrue(ShadowToast.showedToast(str(id, *args)))

    @Test
    fun actionsMenuListsEnabledActionsInOrderAndRunsThem() {
        val a = start()
        val ed = a.binding.editor
        prefs.setEnabledActions(linkedSetOf(PrefsManager.ACTION_DOCUMENT_INFO, PrefsManager.ACTION_SELECT_ALL_COPY, PrefsManager.ACTION_NUMBER_LINES))
        // The set was given as info, copy, numbering, yet the menu lists copy, numbering, info:
        // the order comes from a fixed order of actions, not from the set's insertion order.
        assertEquals(listOf(str(R.string.btn_select_all_copy), str(R.string.btn_number_lines), str(R.string.btn_document_info)), menuLabels(a))
        dialog().dismiss()
        prefs.setEnabledActions(PrefsManager.DEFAULT_ACTIONS)

        act(a, R.string.btn_open_last_unsaved)
        toasted(R.string.msg_no_unsaved)
        ed.setText("abc")
        act(a, R.string.btn_select_all_copy)
        val clip = ctx.getSystemService(ClipboardManager::class.java)
        assertEquals("abc", clip.primaryClip!!.getItemAt(0).text.toString())
        toasted(R.string.msg_copied)
        act(a, R.string.btn_clear_editor)
        assertEquals("", ed.text.toString())
        toasted(R.string.msg_cleared)
        ed.setText("xy"); ed.setSelection(1)
        clip.setPrimaryClip(ClipData.newPlainText("t", "123"))
        act(a, R.string.btn_paste)
        // Paste inserts at the caret: "xy" with the caret at 1 plus "123" gives "x123y".
        assertEquals("x123y", ed.text.toString())

        act(a, R.string.btn_number_lines)
        assertEquals(View.VISIBLE, a.binding.lineNumberView.visibility)
        // While numbering is on, the same entry is listed under its off label, and turning
        // numbering off brings back the original label.
        act(a, R.string.btn_number_lines_off)
        assertEquals(View.GONE, a.binding.lineNumberView.visibility)
        assertTrue(str(R.string.btn_number_lines) in menuLabels(a)); dialog().dismiss()

        // A record with a null URI and text content is an unsaved snapshot; opening it restores
        // both the text and the name.
        RecentDocsManager(ctx).recordDocument("snap", null, "Черновик.txt", "UTF-8", "черновик")
        act(a, R.string.btn_open_last_unsaved)
        assertEquals("черновик", ed.text.toString())
        assertEquals("Черновик.txt", a.binding.tvCurrentFileName.text.toString())
    }

    @Test
    fun convertEncodingRewritesTheFileAndInfoDescribesIt() {
        val a = start()
        val file = File(a.cacheDir, "note.txt").apply { writeText("Привет") }
        val uri = Uri.fromFile(file)
        a.binding.btnMore.performClick(); idle()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Invokes the popup's listener directly, then answers the document request it starts with
        // the file's URI.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menu_open))
        val req = shadowOf(a).peekNextStartedActivityForResult()
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri)); idle()
        assertEquals("Привет", a.binding.editor.text.toString())
        a.binding.editor.append("\nмир")

        act(a, R.string.btn_convert_encoding)
        // Item 1 of the encoding list is windows-1251, as the toast below confirms.
        shadowOf(dialog()).clickOnItem(1)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // The file is rewritten from the editor, so the appended line that was never saved is in
        // the converted bytes too.
        assertArrayEquals("Привет\nмир".toByteArray(Charset.forName("windows-1251")), file.readBytes())
        toasted(R.string.msg_encoding_converted, "windows-1251")

        act(a, R.string.btn_document_info)
        assertEquals(str(R.string.document_info_title), shadowOf(dialog()).title.toString())
        // For "Привет\nмир" the info counts 10 characters (6 + newline + 3) and 2 lines, and for
        // this file URI the date shows as unknown.
        assertEquals(str(R.string.document_info_body, "note.txt", "windows-1251", 10, 2, uri.toString(),
            str(R.string.document_info_unknown_date)), shadowOf(dialog()).message.toString())
    }

    private fun swipe(a: MainActivity, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        val x = 400f; val y = 400f
        // Events share the down time t and come 10 ms apart, moving from (400, 400) toward (400 +
        // dx, 400 + dy) at 0, 40, 80 and 100 percent of the way.
        fun ev(dt: Long, action: Int, f: Float) = MotionEvent.obtain(t, t + dt, action, x + dx * f, y + dy * f, 0)
        for ((dt, act, f) in listOf(Triple(0L, MotionEvent.ACTION_DOWN, 0f), Triple(10L, MotionEvent.ACTION_MOVE, 0.4f),
                Triple(20L, MotionEvent.ACTION_MOVE, 0.8f), Triple(30L, MotionEvent.ACTION_UP, 1f)))
            a.binding.editor.dispatchTouchEvent(ev(dt, act, f))
        idle()
    }

    @Test
    fun swipesRunTheirConfiguredActions() {
        prefs.windowCount = 3
        prefs.gestureUpAction = PrefsManager.GESTURE_ACTION_NONE
        val a = start()
        val tabs = a.binding.tabLayout
        swipe(a, 300f, 0f)
        assertEquals(1, tabs.selectedTabPosition)
        // A right swipe moved tab 0 to 1; left swipes go back a tab and wrap: from 1 to 0, then
        // from 0 to the last tab, 2.
        swipe(a, -300f, 0f); swipe(a, -300f, 0f)
        assertEquals(2, tabs.selectedTabPosition)
        // An up swipe with no action neither changes the tab nor opens any dialog.
        swipe(a, 0f, -300f)
        assertEquals(2, tabs.selectedTabPosition)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The down swipe, left at its stored default, opens the actions dialog.
        swipe(a, 0f, 300f)
        assertEquals(str(R.string.btn_actions), shadowOf(dialog()).title.toString())
    }

    @Test
    fun caretMovesAnnounceSymbolsAndLines() {
        val a = start()
        val am = ctx.getSystemService(AccessibilityManager::class.java)
        // Turning accessibility on lets the shadow manager record the announcement events counted
        // by said().
        shadowOf(am).setEnabled(true)
        fun said(text: String) = shadowOf(am).sentAccessibilityEvents.count {
            it.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT && it.text.joinToString() == text }
        val ed = a.binding.editor
        ed.setText("a€b\nc")
        ed.setSelection(2)
        // Moving the caret to index 2, just past '€', announces that symbol once.
        assertEquals(1, said("знак евро"))
        prefs.symbolAnnouncementEnabled = false
        // With symbol announcements off, passing over '€' again adds nothing.
        ed.setSelection(1); ed.setSelection(2)
        assertEquals(1, said("знак евро"))
        act(a, R.string.btn_number_lines)
        ed.setSelection(4); ed.setSelection(5)
        assertEquals(1, said(str(R.string.line_announcement, 2)))
    }

    @Test
    fun firstStartAsksForTheMicrophoneOnce() {
        // A false flag makes this a first start: a toast, a RECORD_AUDIO request, and the flag
        // then stored as true.
        prefs.permissionsRequested = false
        val first = start()
        toasted(R.string.msg_permissions_needed)
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(first).lastRequestedPermission.requestedPermissions)
        assertTrue(prefs.permissionsRequested)
        ShadowToast.reset()
        val second = start()
        assertNull(shadowOf(second).lastRequestedPermission)
        assertFalse(ShadowToast.showedToast(str(R.string.msg_permissions_needed)))
    }
}
