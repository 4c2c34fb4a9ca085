/*
 * STAND-IN for the whisper.cpp Android library (an arm64 AAR, dev.ffmpegkit.whisper) that no
 * package registry here serves. It keeps the members WhisperOfflineManager calls and does the
 * real work with Debian's pocketsphinx (packages pocketsphinx, pocketsphinx-en-us): the WAV is
 * handed to `pocketsphinx_continuous` with its US English model, whatever language is asked for.
 * The model file is only checked to exist; its weights are not read.
 */
package dev.ffmpegkit.whisper

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/** A loaded model: here just the checked path of its file. */
class WhisperModel internal constructor(val path: String)

/** Decoding options as WhisperOfflineManager passes them; the stand-in reads only [language]. */
class WhisperConfig(
    val language: String,
    val translate: Boolean,
    val threads: Int,
    val offsetMs: Int,
    val timestamps: Boolean,
    val maxSeconds: Int,
    val prompt: String?,
)

class WhisperResult(val text: String)

object Whisper {
    private const val DECODER = "pocketsphinx_continuous"
    private const val TIMEOUT_SECONDS = 120L

    fun loadModel(context: Context, modelPath: String): WhisperModel {
        if (!File(modelPath).isFile) throw IOException("Model file not found: $modelPath")
        return WhisperModel(modelPath)
    }

    /** Decodes a 16 kHz mono 16-bit WAV file; throws when the decoder fails. */
    fun transcribe(model: WhisperModel, wavPath: String, config: WhisperConfig): WhisperResult {
        if (!File(wavPath).isFile) throw IOException("WAV file not found: $wavPath")
        val process = ProcessBuilder(DECODER, "-infile", wavPath, "-logfn", "/dev/null")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw IOException("$DECODER timed out")
        }
        if (process.exitValue() != 0) throw IOException("$DECODER exited with ${process.exitValue()}")
        return WhisperResult(output.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" "))
    }

    fun releaseModel(model: WhisperModel) {}
}
