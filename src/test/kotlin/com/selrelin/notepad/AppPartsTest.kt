/*
 * Checks app-wide pieces in Robolectric: every manifest activity starts, every generated view
 * binding inflates, the WAV recorder wraps fed PCM in a correct 44-byte header, snippet lookup
 * normalises the spoken phrase, and offline Whisper turns synthesised speech into text. Each test
 * builds its own input (preferences, a shadow audio source, a spoken file) before calling the code
 * under test.
 */
package com.selrelin.notepad

import android.app.Activity
import android.content.pm.PackageManager
import android.view.LayoutInflater
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AppPartsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun everyActivityOpensAndEveryBindingFindsItsViews() {
        // Preset before any activity starts: with permissionsRequested true the main screen skips
        // its first-start microphone request, as MainActionsTest shows.
        PrefsManager(context).apply { autoCheckUpdates = false; permissionsRequested = true }
        val activities = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).activities!!
        // The manifest must declare exactly nine activities, so adding or removing one means
        // updating this count.
        assertEquals(9, activities.size)
        for (info in activities) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>).setup().get()
            assertTrue(info.name, activity.window.decorView.findViewById<android.view.View>(android.R.id.content) != null)
        }
        // inflate() binds every view of the layout and throws on a missing id or a wrong type
        val inflater = LayoutInflater.from(Robolectric.buildActivity(AboutActivity::class.java).setup().get())
        // The relative path resolves against the JVM working directory, so the test must run from
        // the module root; each generated binding source there yields one class name.
        val bindings = File("src/main/java/com/selrelin/notepad/databinding").list()!!.map { it.removeSuffix(".java") }
        assertEquals(12, bindings.size)
        for (name in bindings) {
            Class.forName("com.selrelin.notepad.databinding.$name").getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)
        }
    }

    @Test
    fun recorderWritesFedPcmAsWav() {
        val pcm = ByteArray(3200) { (it % 251).toByte() }
        var fed = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(buf: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Hands out at most what is left, so once all 3200 bytes are fed every further
                // read returns 0.
                val n = minOf(size, pcm.size - fed)
                System.arraycopy(pcm, fed, buf, offset, n)
                fed += n
                return n
            }
        })
        val file = File(context.cacheDir, "rec.wav")
        val recorder = WavAudioRecorder(file)
        recorder.start()
        // Recording goes on after start() returns, so the test polls for up to five seconds until
        // the source is drained; on timeout the content check below fails instead of the test
        // hanging.
        val deadline = System.currentTimeMillis() + 5000
        while (fed < pcm.size && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(file, recorder.stopAndFinalize())
        val bytes = file.readBytes()
        val h = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4)); assertEquals("WAVE", String(bytes, 8, 4))
        // The RIFF chunk size is the file length minus 8: 36 + 3200 = 3236.
        assertEquals(36 + pcm.size, h.getInt(4))
        // Offsets 22, 24 and 34 hold channel count, sample rate and bits per sample: mono, 16 kHz,
        // 16-bit, so 3200 bytes are 1600 samples.
        assertEquals(1, h.getShort(22).toInt()); assertEquals(16000, h.getInt(24)); assertEquals(16, h.getShort(34).toInt())
        assertEquals(pcm.size, h.getInt(40))
        assertTrue(pcm.contentEquals(bytes.copyOfRange(44, bytes.size)))
    }

    @Test
    fun snippetResolveIgnoresCaseSpacesAndFinalPunctuation() {
        val snippets = VoiceSnippetsManager(context)
        snippets.addOrUpdate(VoiceSnippet(label = "Моя подпись", value = "С уважением, Иван"))
        snippets.addOrUpdate(VoiceSnippet(label = "тишина", value = ""))
        // Resolve trims, ignores case and drops a trailing punctuation mark; a longer phrase does
        // not match, and an empty value still counts as a match rather than null.
        assertEquals("С уважением, Иван", snippets.resolve("  моя ПОДПИСЬ. "))
        assertNull(snippets.resolve("моя подпись два"))
        assertEquals("", snippets.resolve("Тишина!"))
    }

    @Test
    fun whisperTranscribesSpokenWav() {
        val wav = File(context.cacheDir, "spoken.wav")
        // flite's rms voice speaks 16 kHz mono 16-bit, the format the app records
        assertEquals(0, ProcessBuilder("flite", "-voice", "rms", "-t", "testing one two three", "-o", wav.path).inheritIO().start().waitFor())
        // Without the model file in place, transcription gives null.
        assertNull(runBlocking { WhisperOfflineManager.transcribe(context, wav.path, "en") })
        RandomAccessFile(WhisperOfflineManager.modelFile(context), "rw").use { it.setLength(60_000_000) }
        val text = runBlocking { WhisperOfflineManager.transcribe(context, wav.path, "en") }
        assertTrue(text, text!!.contains("testing one two three"))
    }
}
