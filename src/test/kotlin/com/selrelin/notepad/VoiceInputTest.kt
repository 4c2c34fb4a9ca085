package com.selrelin.notepad

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.AttributionSource
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.speech.IRecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** Voice input: the editor's button, volume-key activation and Whisper as a recognition service. */
@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PrefsManager(app)
    @Volatile private var fed = false
    /** Holds the recorder at the end of the speech, as a capture still being finished. */
    @Volatile private var gate = CountDownLatch(0)

    private fun str(id: Int) = app.getString(id)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun waitFor(ms: Long = 90_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < end) { idle(); Thread.sleep(50) }
        if (!cond()) println("timed out; app log:\n" + Logger.snapshot())
        idle()
    }

    /** Microphone allowed, Whisper model present (sparse, over 50 MB), speech fed to the recorder. */
    private fun micModelAndSpeech() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        RandomAccessFile(WhisperOfflineManager.modelFile(app), "rw").use { it.setLength(60_000_000) }
        val source = object : ShadowAudioRecord.AudioRecordSource {
            var pos = 0
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                if (pos >= speech.size) { fed = true; gate.await(); return -1 }
                val n = minOf(size, speech.size - pos)
                System.arraycopy(speech, pos, b, off, n); pos += n
                return n
            }
        }
        ShadowAudioRecord.setSourceProvider { source }
    }

    private fun editor(engine: String): MainActivity {
        prefs.autoCheckUpdates = false; prefs.permissionsRequested = true; prefs.voiceEngine = engine
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun editorAndroidRecognizerSnippetsAndRestyling() {
        val a = editor(PrefsManager.ENGINE_ANDROID)
        val ed = a.findViewById<EditText>(R.id.editor)
        val btn = a.findViewById<Button>(R.id.btnVoiceInput)
        fun say(text: String): String {
            btn.performClick()
            val r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            assertEquals("ru-RU", r.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
            assertEquals(str(R.string.btn_voice_input_recording), btn.text.toString())
            r.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
            waitFor(20_000) { ed.text.toString() != "[]" }
            return ed.text.toString().also { ed.setText("[]"); ed.setSelection(1) }
        }
        // Start and stop sounds: the players VoiceFeedback creates, with the host's media info for any source.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(150, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        ed.setText("[]"); ed.setSelection(1)
        assertEquals("[hello there]", say("hello there"))
        assertEquals(listOf("start", "stop").map { it to ShadowMediaPlayer.State.STARTED },
            players.map { app.resources.getResourceEntryName(it.sourceResId) to it.state })
        VoiceSnippetsManager(app).addOrUpdate(VoiceSnippet(label = "подпись", value = "С уважением"))
        prefs.voiceSoundEnabled = false
        assertEquals("[С уважением]", say(" Подпись. "))
        assertEquals(2, players.size)

        prefs.voiceEngine = PrefsManager.ENGINE_GROK
        prefs.voiceApiKeyGrok = File(System.getProperty("stub.dir"), "accepted-keys").readLines()[0].trim()
        assertEquals("[Hello there.]", say("hello there"))
        prefs.voiceApiKeyGrok = ""
        assertEquals("[hello there]", say("hello there"))
        assertEquals(str(R.string.msg_need_api_key), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editorWhisperRecordsAndTranscribes() {
        val a = editor(PrefsManager.ENGINE_WHISPER)
        val ed = a.findViewById<EditText>(R.id.editor)
        val btn = a.findViewById<Button>(R.id.btnVoiceInput)
        btn.performClick()
        assertEquals(str(R.string.msg_whisper_model_missing), ShadowToast.getTextOfLatestToast())
        assertEquals(str(R.string.btn_voice_input), btn.text.toString())

        micModelAndSpeech()
        gate = CountDownLatch(1)
        btn.performClick()
        waitFor { fed }
        // Started again while the first capture is still being finished: the first is transcribed whole.
        btn.performClick(); btn.performClick()
        gate.countDown()
        waitFor { ed.text.isNotEmpty() || ShadowToast.getTextOfLatestToast() == str(R.string.msg_voice_empty) }
        assertTrue(ed.text.toString(), ed.text.contains("testing"))
    }

    @Test
    fun volumeKeyHoldCapturesAndInsertsIntoFocusedField() {
        prefs.voiceActivationEnabled = true; prefs.voiceActivationTrigger = "vol_up_hold"
        micModelAndSpeech()
        val s = Robolectric.setupService(VoiceActivationAccessibilityService::class.java)
        // onKeyEvent is protected: called as the system's service client calls it
        val onKey = AccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        fun key(action: Int, code: Int) = onKey.invoke(s, KeyEvent(action, code)) as Boolean
        fun press(holdMs: Long) {
            assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
            assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
            idle()
        }
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        press(300)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        press(700)
        assertEquals(str(R.string.msg_voice_activation_no_focus), ShadowToast.getTextOfLatestToast())

        val field = AccessibilityNodeInfo().apply { isEditable = true; text = "Note: " }
        shadowOf(field).setOnPerformActionListener { action, args ->
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT)
                field.text = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            true
        }
        Shadow.extract<ShadowAccessibilityService>(s).setRootInActiveWindow(object : AccessibilityNodeInfo() {
            override fun findFocus(focus: Int) = field
        })
        gate = CountDownLatch(1)
        press(700)
        assertEquals(str(R.string.msg_listening), ShadowToast.getTextOfLatestToast())
        waitFor { fed }
        press(700); press(700)
        gate.countDown()
        waitFor { field.text.toString() != "Note: " || ShadowToast.getTextOfLatestToast() == str(R.string.msg_voice_empty) }
        val text = field.text.toString()
        assertTrue(text, text.startsWith("Note: ") && text.contains("testing"))
    }

    @Test
    fun recognitionServiceAnswersOnlyWhenShared() {
        micModelAndSpeech()
        val svc = Robolectric.setupService(WhisperRecognitionService::class.java)
        // The system's binder checks RECORD_AUDIO through a permission service Robolectric lacks,
        // so its callbacks are called as RecognitionService's dispatcher calls them.
        val caller = AttributionSource.Builder(Process.myUid()).setPackageName(app.packageName).build()
        val newCallback = RecognitionService.Callback::class.java.getDeclaredConstructor(
            RecognitionService::class.java, IRecognitionListener::class.java, AttributionSource::class.java)
            .apply { isAccessible = true }
        fun call(name: String, vararg args: Any) = RecognitionService::class.java.declaredMethods
            .first { it.name == name }.apply { isAccessible = true }.invoke(svc, *args)
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)

        val denied = Listener()
        call("onStartListening", intent, newCallback.newInstance(svc, denied, caller)); idle()
        assertEquals(listOf(SpeechRecognizer.ERROR_CLIENT), denied.errors)

        prefs.shareWhisperWithOtherApps = true
        val client = Listener()
        val cb = newCallback.newInstance(svc, client, caller)
        gate = CountDownLatch(1)
        call("onStartListening", intent, cb); idle()
        waitFor { fed }
        call("onStopListening", cb)
        call("onStartListening", intent, newCallback.newInstance(svc, Listener(), caller))
        gate.countDown()
        waitFor { client.results != null || client.errors.isNotEmpty() }
        assertEquals(emptyList<Int>(), client.errors)
        val text = client.results!!.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)!![0]
        assertTrue(text, text.contains("testing"))
    }

    private class Listener : IRecognitionListener.Stub() {
        val errors = java.util.concurrent.CopyOnWriteArrayList<Int>()
        @Volatile var results: Bundle? = null
        override fun onError(error: Int) { errors += error }
        override fun onResults(b: Bundle?) { results = b }
        override fun onReadyForSpeech(b: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(v: Float) {}
        override fun onBufferReceived(b: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(b: Bundle?) {}
        override fun onSegmentResults(b: Bundle?) {}
        override fun onEndOfSegmentedSession() {}
        override fun onLanguageDetection(b: Bundle?) {}
        override fun onEvent(t: Int, b: Bundle?) {}
    }

    companion object {
        /** "Testing one two three" spoken by flite (16 kHz mono 16-bit PCM), with 0.2 s of silence after it. */
        val speech: ByteArray by lazy {
            val wav = File.createTempFile("speech", ".wav")
            val p = ProcessBuilder("flite", "-voice", "rms", "-t", "testing one two three", "-o", wav.path).start()
            check(p.waitFor() == 0) { "flite failed" }
            val bytes = wav.readBytes().also { wav.delete() }
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            var pos = 12
            while (String(bytes, pos, 4) != "data") pos += 8 + b.getInt(pos + 4)
            bytes.copyOfRange(pos + 8, bytes.size) + ByteArray(6_400)
        }
    }
}
