/*
 * Opens each settings and list screen on its own and drives it through its real buttons, list rows
 * and dialogs, then checks both what was stored and what the screen shows. Dialog helpers act on
 * the most recent AlertDialog, so every pick or press must follow the click that opened that
 * dialog. The top-level assertReadable, also used by MainDocumentsTest, checks text contrast
 * against the nearest plain background.
 */
package com.selrelin.notepad

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration

/** Each screen of the first commit doing its job, driven through its real views and dialogs. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read builds a PrefsManager and sees what the screen has just stored.
     */
    private val prefs get() = PrefsManager(app)

    private inline fun <reified T : Activity> start(): T = Robolectric.buildActivity(T::class.java).setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun pick(i: Int) { shadowOf(dialog()).clickOnItem(i); idle() }
    private fun press(which: Int) { dialog().getButton(which).performClick(); idle() }
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun toast(res: Int, vararg args: Any) = assertEquals(app.getString(res, *args), ShadowToast.getTextOfLatestToast())
    private fun rows(l: ListView) = (0 until l.adapter.count).map { l.adapter.getItem(it).toString() }
    /**
     * Fills fields of the latest dialog; fields not named keep whatever the dialog put in them,
     * which lets the edit cases change only one field.
     */
    private fun fill(vararg f: Pair<Int, String>) = f.forEach { (id, s) -> dialog().findViewById<EditText>(id).setText(s) }

    @Test
    fun settingsPickersSchemeWindowsAndLog() {
        val a = start<SettingsActivity>()
        val root = a.findViewById<View>(R.id.settingsRoot)
        // Before any change the settings background is black; the white scheme below turns it
        // white while the screen stays open.
        assertEquals(Color.BLACK, (root.background as ColorDrawable).color)
        assertReadable(a.findViewById(R.id.cbVibration))
        // Option 1 is picked for encoding and scheme, 4 for font colour and 5 for button colour;
        // the asserts tie each index to its stored value and row label.
        click(a, R.id.btnEncoding); pick(1)
        assertEquals("windows-1251", prefs.defaultEncoding)
        assertEquals(a.getString(R.string.setting_row_encoding, "windows-1251"), text(a, R.id.btnEncoding))
        click(a, R.id.btnScheme); pick(1)
        assertEquals("white", prefs.colorScheme)
        assertEquals(a.getString(R.string.setting_row_scheme, a.getString(R.string.scheme_white)), text(a, R.id.btnScheme))
        assertEquals(Color.WHITE, (root.background as ColorDrawable).color)
        assertReadable(a.findViewById(R.id.cbVibration))
        click(a, R.id.btnFontColor); pick(4)
        assertEquals("blue", prefs.fontColor)
        assertEquals(a.getString(R.string.setting_row_font_color, a.getString(R.string.color_blue)), text(a, R.id.btnFontColor))
        click(a, R.id.btnButtonColor); pick(5)
        assertEquals("green", prefs.buttonColor)
        assertEquals(a.getString(R.string.setting_row_button_color, a.getString(R.string.color_green)), text(a, R.id.btnButtonColor))

        assertTrue(visible(a, R.id.rgWindowCount))
        // Each click toggles the preference and shows or hides the window count choice with it.
        click(a, R.id.cbMultiWindow)
        assertFalse(prefs.multiWindowEnabled); assertFalse(visible(a, R.id.rgWindowCount))
        click(a, R.id.cbMultiWindow)
        assertTrue(prefs.multiWindowEnabled); assertTrue(visible(a, R.id.rgWindowCount))

        // Logger has no clear(); other test classes in this JVM may have logged already.
        (Logger::class.java.getDeclaredField("buffer").apply { isAccessible = true }.get(Logger) as StringBuilder).setLength(0)
        val resolver = shadowOf(a.contentResolver)
        click(a, R.id.btnCreateLog)
        toast(R.string.msg_log_empty)
        // An empty log shows a toast and creates no download entry.
        assertTrue(resolver.insertStatements.isEmpty())
        Logger.log("ScreensTest", "журнал")
        // The shadow resolver increments this counter before assigning it, so the insert returns
        // .../1, the URI whose stream is captured.
        resolver.setNextDatabaseIdForInserts(0)
        val out = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), out)
        click(a, R.id.btnCreateLog)
        val name = resolver.insertStatements.single().contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME)
        // The display name is notepad_log_ plus eight digits, an underscore, six digits and .txt.
        assertTrue(name, name.matches(Regex("notepad_log_\\d{8}_\\d{6}\\.txt")))
        toast(R.string.msg_log_created, "Download/$name")
        assertTrue(out.toString("UTF-8").contains("ScreensTest: журнал"))
        // After writing, the entry is updated once with IS_PENDING set to 0.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
    }

    @Test
    fun actionsMenuSettingsUncheckingRemovesAction() {
        val a = start<ActionsMenuSettingsActivity>()
        val list = a.findViewById<ListView>(R.id.listActions)
        val paste = PrefsManager.ALL_ACTIONS.indexOf("paste")
        // paste starts checked; unchecking removes only it and checking again restores the full
        // set.
        assertTrue(list.isItemChecked(paste))
        shadowOf(list).performItemClick(paste)
        assertEquals(PrefsManager.ALL_ACTIONS.toSet() - "paste", prefs.getEnabledActions())
        shadowOf(list).performItemClick(paste)
        assertEquals(PrefsManager.ALL_ACTIONS.toSet(), prefs.getEnabledActions())
    }

    @Test
    fun gestureRowsStoreAndShowTheirAction() {
        val a = start<GesturesSettingsActivity>()
        val rows = listOf(
            Triple(R.id.btnGestureRight, R.string.gesture_row_right, { prefs.gestureRightAction }),
            Triple(R.id.btnGestureLeft, R.string.gesture_row_left, { prefs.gestureLeftAction }),
            Triple(R.id.btnGestureUp, R.string.gesture_row_up, { prefs.gestureUpAction }),
            Triple(R.id.btnGestureDown, R.string.gesture_row_down, { prefs.gestureDownAction }))
        val labels = listOf(R.string.gesture_action_none, R.string.gesture_action_actions_menu,
            R.string.gesture_action_next_tab, R.string.gesture_action_prev_tab, R.string.gesture_action_voice)
        // Row i picks option i, so each of the four rows stores a different action;
        // GESTURE_ACTIONS and labels must list the options in the dialog's order.
        rows.forEachIndexed { i, (btn, row, get) ->
            click(a, btn); pick(i)
            assertEquals(PrefsManager.GESTURE_ACTIONS[i], get())
            assertEquals(a.getString(row, a.getString(labels[i])), text(a, btn))
        }
    }

    @Test
    fun symbolTableAddEditDeleteAndRequiredFields() {
        val a = start<SymbolAnnouncementsActivity>()
        val list = a.findViewById<ListView>(R.id.listSymbols)
        fun table() = SymbolAnnouncementManager(a).loadAll().map { it.symbol to it.description }
        val before = table()
        // Adds a symbol; the new entry goes to the end of both the stored table and the list.
        click(a, R.id.btnAddSymbol); fill(R.id.etSymbolChar to "§", R.id.etSymbolDescription to "параграф"); press(BUTTON_POSITIVE)
        assertEquals(before + ("§" to "параграф"), table())
        assertEquals("§ — параграф", rows(list).last())
        val id = SymbolAnnouncementManager(a).loadAll().last().id
        // Editing the row changes only the description and keeps the entry's id.
        shadowOf(list).performItemClick(before.size); fill(R.id.etSymbolDescription to "знак параграфа"); press(BUTTON_POSITIVE)
        assertEquals(before + ("§" to "знак параграфа"), table())
        assertEquals(id, SymbolAnnouncementManager(a).loadAll().last().id)
        // The neutral button deletes the entry from both the table and the list.
        shadowOf(list).performItemClick(before.size); press(BUTTON_NEUTRAL)
        assertEquals(before, table())
        assertEquals(before.size, list.adapter.count)
        // A blank description counts as empty: a toast, and nothing is stored.
        click(a, R.id.btnAddSymbol); fill(R.id.etSymbolChar to "¤", R.id.etSymbolDescription to "  "); press(BUTTON_POSITIVE)
        toast(R.string.msg_symbol_fields_required)
        assertEquals(before, table())
    }

    @Test
    fun voiceSnippetsAddEditDeleteAndEmptyLabel() {
        val a = start<VoiceSnippetsActivity>()
        val list = a.findViewById<ListView>(R.id.listSnippets)
        val m = VoiceSnippetsManager(a)
        // Labels are trimmed before saving.
        click(a, R.id.btnAddSnippet); fill(R.id.etSnippetLabel to " подпись ", R.id.etSnippetValue to "С уважением"); press(BUTTON_POSITIVE)
        assertEquals(listOf("подпись" to "С уважением"), m.loadAll().map { it.label to it.value })
        assertEquals(listOf("подпись — С уважением"), rows(list))
        val id = m.loadAll().single().id
        // An empty value is accepted and shown as snippet_value_empty.
        shadowOf(list).performItemClick(0); fill(R.id.etSnippetValue to ""); press(BUTTON_POSITIVE)
        assertEquals(listOf(VoiceSnippet(id, "подпись", "")), m.loadAll())
        assertEquals(listOf("подпись — " + a.getString(R.string.snippet_value_empty)), rows(list))
        shadowOf(list).performItemClick(0); press(BUTTON_NEUTRAL)
        assertTrue(m.loadAll().isEmpty()); assertEquals(0, list.adapter.count)
        // A blank label saves nothing.
        click(a, R.id.btnAddSnippet); fill(R.id.etSnippetLabel to "  ", R.id.etSnippetValue to "текст"); press(BUTTON_POSITIVE)
        assertTrue(m.loadAll().isEmpty())
    }

    @Test
    fun recentDocumentsNewestFirstAndDeleteForever() {
        val m = RecentDocsManager(app)
        m.recordDocument("a", Uri.parse("content://docs/a.txt"), "a.txt", "UTF-8", null)
        // Moves the clock on one minute so b is recorded later than a; the list shows the newer
        // record first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        m.recordDocument("b", null, "Черновик", "UTF-8", "текст")
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabled(true) // TalkBack's long press
        val a = start<RecentDocumentsActivity>()
        val list = a.findViewById<ListView>(R.id.listRecent)
        // Rows are newest first, an unsaved snapshot labelled with its name and " (не сохранён)";
        // only each row's first line is compared.
        assertEquals(listOf("Черновик (не сохранён)", "a.txt"), rows(list).map { it.substringBefore('\n') })
        // The long press is sent as an accessibility action on the first row, which is b.
        assertTrue(list.getChildAt(0).performAccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, null))
        idle()
        // The confirmation names the document.
        assertEquals("Черновик", shadowOf(dialog()).message)
        press(BUTTON_POSITIVE)
        toast(R.string.msg_deleted_forever)
        // Deleting forever removes both the record and its snapshot content, and the list
        // refreshes.
        assertEquals(listOf("a"), m.loadAll().map { it.id })
        assertNull(m.snapshotContent("b"))
        assertEquals(listOf("a.txt"), rows(list).map { it.substringBefore('\n') })
    }

    @Test
    fun voiceSettingsEngineKeysWhisperAndDoublePressWindow() {
        val a = start<VoiceSettingsActivity>()
        val key = a.findViewById<EditText>(R.id.etApiKey)
        // Picks an engine by its index in VOICE_ENGINES and checks that it was stored.
        fun engine(e: String) { click(a, R.id.btnVoiceEngine); pick(PrefsManager.VOICE_ENGINES.indexOf(e)); assertEquals(e, prefs.voiceEngine) }
        engine("grok")
        assertTrue(visible(a, R.id.tilApiKey)); assertFalse(visible(a, R.id.whisperDownloadGroup))
        key.setText("grok-key")
        engine("gigachat")
        // API keys are kept per engine: switching to another engine shows its own empty key, and
        // switching back restores the first key.
        assertEquals("", key.text.toString())
        key.setText("giga-key")
        engine("grok")
        assertEquals("grok-key", key.text.toString())
        assertEquals("grok-key" to "giga-key", prefs.voiceApiKeyGrok to prefs.voiceApiKeyGigaChat)
        engine("whisper_offline")
        // The offline engine needs no key, so the key field gives way to the download group.
        assertFalse(visible(a, R.id.tilApiKey)); assertTrue(visible(a, R.id.whisperDownloadGroup))

        assertFalse(visible(a, R.id.doublePressWindowGroup))
        val triggers = PrefsManager.VOICE_ACTIVATION_TRIGGERS
        // The double-press triggers show the window setting and the hold trigger hides it.
        for ((t, shown) in listOf("vol_down_double" to true, "vol_down_hold" to false, "vol_up_double" to true)) {
            click(a, R.id.btnVoiceActivationTrigger); pick(triggers.indexOf(t))
            assertEquals(t, prefs.voiceActivationTrigger)
            assertEquals(shown, visible(a, R.id.doublePressWindowGroup))
        }
        val window = a.findViewById<EditText>(R.id.etDoublePressWindow)
        assertTrue(window.requestFocus())
        // A valid value is stored as soon as it is typed.
        window.setText("600")
        assertEquals(600, prefs.voiceActivationDoublePressWindowMs)
        for (bad in listOf("2000", "100", "")) {
            // Each bad value is typed and then focus is lost: it is rejected with a toast, the
            // stored 600 stays and the field is reset to it.
            ShadowToast.reset(); window.requestFocus(); window.setText(bad); window.clearFocus(); idle()
            toast(R.string.msg_double_press_window_invalid)
            assertEquals(600, prefs.voiceActivationDoublePressWindowMs)
            assertEquals("600", window.text.toString())
        }
    }

    @Test
    fun aboutShowsVersionAndTogglesSections() {
        val a = start<AboutActivity>()
        assertEquals(a.getString(R.string.about_version_label, "1.22"), text(a, R.id.tvVersion))
        // The what's new text starts with this version's notes.
        assertTrue(text(a, R.id.tvWhatsNew).startsWith(a.getString(R.string.whats_new_1_22)))
        for ((btn, section) in listOf(R.id.btnFunctionality to R.id.tvFunctionality, R.id.btnWhatsNew to R.id.tvWhatsNew)) {
            // Each section starts hidden and every press of its button toggles it.
            assertFalse(visible(a, section))
            click(a, btn); assertTrue(visible(a, section))
            click(a, btn); assertFalse(visible(a, section))
        }
    }
}

/** The text stands out (contrast 4.5 or more) from the nearest plain colour behind it: its own background or an ancestor's. */
fun assertReadable(v: TextView, color: Int = v.currentTextColor) {
    var behind: View = v
    // Climbs to the nearest view with a ColorDrawable background; a hierarchy without one ends in
    // a failed cast at the root.
    while (behind.background !is ColorDrawable) behind = behind.parent as View
    // calculateContrast requires an opaque background, so a translucent colour there throws
    // instead of failing the assert.
    val contrast = ColorUtils.calculateContrast(color, (behind.background as ColorDrawable).color)
    assertTrue("${v.text}: contrast $contrast", contrast >= 4.5)
}
