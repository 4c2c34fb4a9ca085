package com.selrelin.notepad

import android.app.AlertDialog
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption.ATOMIC_MOVE

/** Update flow, Whisper model download and AI restyling against the stand-in server (stub.dir). */
@RunWith(RobolectricTestRunner::class)
class UpdatesAndServersTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val stub = File(System.getProperty("stub.dir")!!)
    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)

    private fun waitFor(seconds: Int = 20, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; app log:\n" + Logger.snapshot() }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
    }

    private fun toasted(id: Int, vararg a: Any) = ShadowToast.showedToast(s(id, *a))
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** Moves files/[name] out of the served folder while [block] runs, always putting it back. */
    private fun <T> withoutServed(name: String, block: () -> T): T {
        val f = File(stub, "files/$name").toPath(); val away = File(stub, "$name.away-wt4").toPath()
        Files.move(f, away, ATOMIC_MOVE)
        try { return block() } finally { Files.move(away, f, ATOMIC_MOVE) }
    }

    private fun mainActivity(autoCheck: Boolean): MainActivity {
        PrefsManager(ctx).apply { autoCheckUpdates = autoCheck; permissionsRequested = true }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun menuCheckUpdate(a: MainActivity) {
        a.binding.btnMore.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menu_check_update))
        assertTrue(toasted(R.string.msg_checking_update))
    }

    private fun awaitUpdateDialog(): AlertDialog {
        waitFor { dialog()?.let { shadowOf(it).title == s(R.string.msg_update_available_title) } == true }
        return dialog()!!
    }

    @Test
    fun quietStartCheckAndMenuCheckDownloadIntoDownloadsAndPromptInstall() {
        val a = mainActivity(autoCheck = true)
        val found = awaitUpdateDialog()
        assertEquals(s(R.string.msg_update_available_body, "9.9", "notepad-9.9.apk"), shadowOf(found).message)
        assertTrue("the quiet check says nothing while checking", ShadowToast.shownToastCount() == 0)
        found.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(found.isShowing)

        menuCheckUpdate(a)
        val d = awaitUpdateDialog()
        assertEquals(s(R.string.btn_download_update), d.getButton(DialogInterface.BUTTON_POSITIVE).text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { dialog()?.let { shadowOf(it).message == s(R.string.msg_install_prompt_body, "notepad-9.9.apk") } == true }
        assertTrue(toasted(R.string.msg_update_downloaded, "Download/notepad-9.9.apk"))
        val c = a.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.IS_PENDING), null, null, null)!!
        assertTrue(c.moveToFirst() && c.count == 1)
        assertEquals("notepad-9.9.apk", c.getString(1)); assertEquals(0, c.getInt(2))
        val apk = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0))
        assertArrayEquals(File(stub, "files/notepad-9.9.apk").readBytes(), a.contentResolver.openInputStream(apk)!!.use { it.readBytes() })

        val install = dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(s(R.string.btn_install), install.text)
        assertFalse(a.packageManager.canRequestPackageInstalls())
        install.performClick(); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(toasted(R.string.msg_need_install_permission))
        val next = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next.action)
        assertEquals("package:${a.packageName}", next.dataString)
    }

    @Test
    fun menuCheckWithNothingNewerAndWithFailingDownload() {
        val a = mainActivity(autoCheck = false)
        withoutServed("notepad-9.9.apk") {
            menuCheckUpdate(a)
            waitFor { toasted(R.string.msg_no_update) }
        }
        assertNull(dialog())
        menuCheckUpdate(a)
        val d = awaitUpdateDialog()
        withoutServed("notepad-9.9.apk") {
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { toasted(R.string.msg_update_download_failed) }
        }
        assertNull(dialog())
    }

    @Test
    fun whisperModelDownloadAndSharePromptFromVoiceSettings() {
        PrefsManager(ctx).voiceEngine = "whisper_offline"
        val a = Robolectric.buildActivity(VoiceSettingsActivity::class.java).setup().get()
        val btn = a.findViewById<Button>(R.id.btnDownloadWhisperModel)
        val status = a.findViewById<TextView>(R.id.tvWhisperDownloadStatus)
        val share = a.findViewById<CheckBox>(R.id.cbShareWhisper)
        fun shareAndAccept() {
            share.performClick()
            val d = dialog()!!
            assertEquals(s(R.string.msg_share_whisper_need_model_title), shadowOf(d).title)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        withoutServed("ggml-base.bin") {
            btn.performClick()
            assertFalse(btn.isEnabled)
            waitFor { btn.isEnabled }
            assertTrue(toasted(R.string.msg_whisper_download_failed))
            assertEquals("", status.text.toString())
            shareAndAccept()
            waitFor { !share.isChecked }
            assertFalse(PrefsManager(ctx).shareWhisperWithOtherApps)
        }
        assertFalse(WhisperOfflineManager.modelFile(a).exists())

        shareAndAccept()
        waitFor(90) { PrefsManager(ctx).shareWhisperWithOtherApps }
        assertTrue(share.isChecked && WhisperOfflineManager.isModelDownloaded(a))

        WhisperOfflineManager.modelFile(a).delete()
        btn.performClick()
        waitFor(90) { btn.isEnabled }
        assertTrue(toasted(R.string.msg_whisper_download_done) && WhisperOfflineManager.isModelDownloaded(a))
        assertEquals(s(R.string.whisper_model_downloaded_label, WhisperOfflineManager.MODEL_SIZE_LABEL), status.text.toString())
    }

    @Test
    fun stylizerAnswersOnMainThreadForGrokAndGigaChatAndNullForWrongKeys() {
        val keys = File(stub, "accepted-keys").readLines()
        fun stylize(engine: String, key: String): String? {
            var done = false; var onMain = false; var out: String? = null
            AiTextStylizer.stylize(ctx, engine, key, "none", "  привет, мир ") {
                onMain = Looper.myLooper() == Looper.getMainLooper(); out = it; done = true
            }
            waitFor(45) { done }
            assertTrue("$engine answers on the main thread", onMain)
            return out
        }
        assertEquals("Привет, мир.", stylize("grok", keys[0].trim()))
        assertEquals("Привет, мир.", stylize("gigachat", keys[1].trim()))
        assertNull(stylize("grok", keys[1].trim() + "x"))
        assertNull(stylize("gigachat", keys[0].trim() + "x"))
    }
}
