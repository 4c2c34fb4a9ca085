/*
 * Exposes offline Whisper transcription as an Android RecognitionService. A start call records
 * audio into a temporary WAV file in the cache directory. The matching stop call passes that
 * recording to a background coroutine, which transcribes it as Russian, maps the text through
 * voice snippets and returns it to the caller's callback. The single recorder field links a start
 * to its stop or cancel, and both of those clear it. Destroying the service cancels any
 * transcriptions still pending.
 */
package com.selrelin.notepad

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Системный сервис распознавания речи на основе Whisper.
 *
 * Работает, только если в настройках приложения разрешено использование
 * Whisper другими приложениями и модель Whisper уже скачана.
 */
class WhisperRecognitionService : RecognitionService() {

    /**
     * Holds the recorder of the active session. It is null when nothing is recording, which makes
     * stop answer ERROR_CLIENT.
     */
    private var recorder: WavAudioRecorder? = null
    /**
     * Its Job lets onDestroy cancel every pending transcription at once, and Dispatchers.Default
     * keeps the transcription work off the main thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + Job())

    override fun onStartListening(recognizerIntent: Intent?, listener: Callback) {
        val prefs = PrefsManager(this)
        val allowShare = prefs.shareWhisperWithOtherApps
        if (!allowShare) {
            safeError(listener, SpeechRecognizer.ERROR_CLIENT)
            return
        }
        val modelPresent = WhisperOfflineManager.isModelDownloaded(this)
        if (!modelPresent) {
            safeError(listener, SpeechRecognizer.ERROR_CLIENT)
            return
        }
        try {
            // Each session gets its own cache file, so a new one can't overwrite one still being transcribed.
            val tmpFile = File.createTempFile("whisper_service_capture", ".wav", cacheDir)
            val rec = WavAudioRecorder(tmpFile)
            rec.start()
            // The recorder is stored only after start succeeds, so a failed start never leaves a
            // broken recorder behind.
            recorder = rec
            listener.readyForSpeech(Bundle())
            listener.beginningOfSpeech()
        } catch (e: Exception) {
            Logger.log(TAG, "Ошибка старта записи: ${e.javaClass.simpleName}: ${e.message}")
            safeError(listener, SpeechRecognizer.ERROR_AUDIO)
        }
    }

    override fun onStopListening(listener: Callback) {
        val rec = recorder
        if (rec == null) {
            safeError(listener, SpeechRecognizer.ERROR_CLIENT)
            return
        }
        // The field is cleared before launching, so a repeated stop or a cancel during
        // transcription cannot touch this recording.
        recorder = null
        serviceScope.launch {
            try {
                val wav = rec.stopAndFinalize()
                val text = WhisperOfflineManager.transcribe(
                    context = this@WhisperRecognitionService,
                    wavPath = wav.absolutePath,
                    language = "ru"
                )
                wav.delete()
                if (text.isNullOrBlank()) {
                    safeError(listener, SpeechRecognizer.ERROR_NO_MATCH)
                    return@launch
                }
                // resolve may return null, and then the trimmed raw text is sent instead. For
                // example, "  привет " becomes "привет".
                val resolvedText = VoiceSnippetsManager(this@WhisperRecognitionService)
                    .resolve(text.trim())
                val bundle = Bundle()
                bundle.putStringArrayList(
                    SpeechRecognizer.RESULTS_RECOGNITION,
                    arrayListOf(resolvedText ?: text.trim())
                )
                // A failure while delivering results is swallowed here, so it cannot reach the
                // outer catch and send an error after the results.
                try {
                    listener.results(bundle)
                } catch (_: Exception) {}
            } catch (e: Exception) {
                Logger.log(TAG, "Ошибка распознавания: ${e.javaClass.simpleName}: ${e.message}")
                // Any failure while finalizing or transcribing is reported as
                // ERROR_RECOGNIZER_BUSY.
                safeError(listener, SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
            }
        }
    }

    /**
     * Stops and deletes the recording without notifying the listener. A transcription already
     * launched by stop keeps running.
     */
    override fun onCancel(listener: Callback) {
        val rec = recorder
        if (rec != null) {
            try {
                rec.stopAndFinalize().delete()
            } catch (_: Exception) {}
        }
        recorder = null
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Exceptions thrown by the callback are ignored, so reporting an error cannot itself break the
     * caller or the coroutine.
     */
    private fun safeError(listener: Callback, code: Int) {
        try { listener.error(code) } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "WhisperRecognitionService"
    }
}
