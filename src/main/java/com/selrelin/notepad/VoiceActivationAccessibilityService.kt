/*
 * Lets a user start and stop voice input in any app by holding or double-pressing a chosen volume
 * key. Only the key and gesture set in preferences are intercepted. The first trigger checks for a
 * focused editable field, microphone permission and a downloaded offline model, then records to a
 * temporary WAV file. The next trigger stops recording and transcribes in a background coroutine.
 * The text may be replaced by a voice snippet or restyled by a remote engine, and is then inserted
 * into whichever field has focus at that moment. `isCapturing` and `recorder` carry the start/stop
 * toggle between triggers, while each volume key keeps its own timing state.
 */
package com.selrelin.notepad

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * AccessibilityService для глобальной системной активации голосового ввода
 * по нажатиям аппаратных кнопок громкости.
 * Требует включения спец. возможностей пользователем.
 */
class VoiceActivationAccessibilityService : AccessibilityService() {

    /**
     * `MODE_HOLD` and `MODE_DOUBLE` are internal tags returned by `relevantMode` and compared in
     * `onKeyEvent`; they are not the stored trigger values, which are four separate strings.
     */
    companion object {
        private const val TAG = "VoiceActivationService"

        // Интервал определения длинного нажатия (мс)
        private const val LONG_PRESS_MS = 600L

        // Режимы активации
        private const val MODE_HOLD = "hold"
        private const val MODE_DOUBLE = "double"
    }

    // Область корутин службы для распознавания и стилизации текста
    private val serviceScope = CoroutineScope(Dispatchers.Default + Job())
    /**
     * Main-looper handler: the long-press runnables and toasts run on the main thread, and
     * `ACTION_UP` must use this same instance for `removeCallbacks` to find the pending runnable.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Отдельное состояние на каждую клавишу, чтобы тайминги Vol+ и Vol- не перемешивались
    private class KeyState {
        var longPressFired = false
        // The delayed long-press trigger for this key, kept so a release before `LONG_PRESS_MS`
        // can cancel it; null when nothing is pending.
        var pendingRunnable: Runnable? = null
        // Wall-clock time of the previous unpaired release; reset to 0 after a double press so a
        // third tap starts a new pair instead of triggering again.
        var lastTapUpTime = 0L
    }
    private val volUpState = KeyState()
    private val volDownState = KeyState()

    /**
     * True only between a successful `startCapture` and the next trigger, so it decides whether a
     * trigger starts or stops recording.
     */
    private var isCapturing = false

    // Активный рекордер на время записи
    private var recorder: WavAudioRecorder? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        Logger.log(TAG, "Служба специальных возможностей запущена")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Анализ содержимого интерфейса не нужен
    }

    override fun onInterrupt() {
    }

    override fun onDestroy() {
        // Stops an unfinished recording and deletes its file, then cancels the scope so pending
        // transcriptions end with the service.
        recorder?.stopAndFinalize()?.delete()
        recorder = null
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Returning true consumes the key, so the system volume does not change; false passes it on.
     * Other keys and the unconfigured volume key always pass through.
     */
    override fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP && event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false
        }

        // Preferences are read on every event, so changed settings apply without restarting the
        // service.
        val prefs = PrefsManager(this)
        // Нас интересует только та кнопка, на которую повешан триггер
        val mode = relevantMode(event.keyCode, prefs) ?: return false

        val state = if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) volUpState else volDownState

        return when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Берём только ПЕРВЫЙ down; авто-повторы игнорируем
                if (event.repeatCount == 0) {
                    state.longPressFired = false
                    if (mode == MODE_HOLD) {
                        val longPress = Runnable {
                            state.longPressFired = true
                            onTrigger()
                        }
                        state.pendingRunnable = longPress
                        handler.postDelayed(longPress, LONG_PRESS_MS)
                    }
                }
                true // Перехватываем, чтобы иконка громкости не всплывала
            }
            KeyEvent.ACTION_UP -> {
                // Отменяем отложенный «хват» до его срабатывания
                state.pendingRunnable?.let { handler.removeCallbacks(it) }
                state.pendingRunnable = null

                when (mode) {
                    MODE_HOLD -> { /* Ничего на отпускание */ }
                    MODE_DOUBLE -> {
                        val now = System.currentTimeMillis()
                        // Порог двойного нажатия задаётся настройкой
                        if (now - state.lastTapUpTime <= prefs.voiceActivationDoublePressWindowMs) {
                            state.lastTapUpTime = 0L
                            onTrigger()
                        } else {
                            state.lastTapUpTime = now
                        }
                    }
                }
                true
            }
            else -> {
                // ACTION_MULTIPLE и прочие типы событий просто поглощаем
                true
            }
        }
    }

    /** Режим клавиши, если она именно та, на которую повешан триггер; иначе null */
    private fun relevantMode(keyCode: Int, prefs: PrefsManager): String? {
        // Returns null when activation is off or the trigger is bound to the other key; each
        // trigger string maps to exactly one key and one mode.
        if (!prefs.voiceActivationEnabled) return null
        val trigger = prefs.voiceActivationTrigger
        return when {
            keyCode == KeyEvent.KEYCODE_VOLUME_UP && trigger == "vol_up_hold" -> MODE_HOLD
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && trigger == "vol_down_hold" -> MODE_HOLD
            keyCode == KeyEvent.KEYCODE_VOLUME_UP && trigger == "vol_up_double" -> MODE_DOUBLE
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && trigger == "vol_down_double" -> MODE_DOUBLE
            else -> null
        }
    }

    /** Обрабатывает срабатывание триггера, включает или выключает запись звука */
    private fun onTrigger() {
        // A trigger while recording always stops it, with no focus or permission checks.
        if (isCapturing) {
            stopCaptureAndInsert()
            return
        }

        // Ищем поле ввода с фокусом в активном окне
        val node = try {
            // Any exception from the window query counts as no focus. The node found here is only
            // checked and then recycled; insertion later looks up focus again.
            rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        } catch (e: Exception) { null }

        if (node == null || !node.isEditable) {
            showToast(getString(R.string.msg_voice_activation_no_focus))
            node?.recycle()
            return
        }

        // Перед началом записи проверяем разрешение на микрофон и скачанность модели Whisper
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            showToast(getString(R.string.msg_need_mic_permission))
            node.recycle()
            return
        }

        if (!WhisperOfflineManager.isModelDownloaded(this)) {
            showToast(getString(R.string.msg_whisper_model_missing))
            node.recycle()
            return
        }

        startCapture(node)
    }

    /** Запускает запись звука во временный WAV-файл */
    private fun startCapture(focusedNode: AccessibilityNodeInfo) {
        try {
            // Each capture gets its own file, so a new one can't overwrite a file still being transcribed.
            val tempWav = File.createTempFile("whisper_gesture_capture", ".wav", cacheDir)
            val newRecorder = WavAudioRecorder(tempWav)
            newRecorder.start()

            // State is set only after `start()` returns, so a failure creating the file or
            // starting the recorder leaves `isCapturing` false and only shows an error toast.
            recorder = newRecorder
            isCapturing = true

            VoiceFeedback.onRecognitionStart(this)
            showToast(getString(R.string.msg_listening))
        } catch (e: Exception) {
            Logger.log(TAG, "Ошибка старта записи: ${e.message}")
            showToast(getString(R.string.msg_voice_error))
        } finally {
            focusedNode.recycle()
        }
    }

    /** Останавливает запись, распознаёт речь через Whisper и вставляет результат в поле */
    private fun stopCaptureAndInsert() {
        // State is cleared before the async work, so a new trigger can start a fresh capture while
        // this one is still being transcribed; `rec` keeps the old recorder.
        val rec = recorder
        isCapturing = false
        recorder = null
        // Рекордера нет — нечего останавливать
        if (rec == null) return

        VoiceFeedback.onRecognitionEnd(this)
        showToast(getString(R.string.msg_processing))

        serviceScope.launch {
            try {
                // Останавливаем запись и получаем wav-файл
                val wavFile = withContext(Dispatchers.IO) { rec.stopAndFinalize() }

                // Оффлайн-транскрибация на русском
                val raw = WhisperOfflineManager.transcribe(
                    this@VoiceActivationAccessibilityService,
                    wavFile.absolutePath,
                    "ru"
                )
                // The WAV is deleted once transcribed, before any text handling.
                wavFile.delete()

                // A null or blank transcription inserts nothing and only shows a toast.
                if (raw.isNullOrBlank()) {
                    withContext(Dispatchers.Main) {
                        showToast(getString(R.string.msg_voice_empty))
                    }
                    return@launch
                }

                var text = raw.trim()
                val prefs = PrefsManager(this@VoiceActivationAccessibilityService)

                // 1. Голосовые сниппеты важнее всего. Они выполняют трансформацию команд
                //    локально, без облака
                val snippetResult = VoiceSnippetsManager(this@VoiceActivationAccessibilityService).resolve(text)
                // A snippet match replaces the text and skips styling entirely. Styling runs only
                // for the two named engines with a non-blank key, and a null result keeps the
                // transcribed text.
                if (snippetResult != null) {
                    text = snippetResult
                } else {
                    // 2. Если сниппет не сработал, запускаем ИИ-стилизацию
                    val srEngine = prefs.voiceEngine
                    if (srEngine == "grok" || srEngine == "gigachat") {
                        val apiKey = prefs.voiceApiKeyFor(srEngine)
                        if (apiKey.isNotBlank()) {
                            val style = prefs.voiceStyle
                            text = stylizeSuspend(srEngine, apiKey, style, text) ?: text
                        }
                    }
                }

                withContext(Dispatchers.Main) {
                    // Focus is looked up again on the main thread because the user may have moved
                    // during processing; the text goes to whichever editable field is focused now.
                    val freshFocus = try {
                        rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                    } catch (e: Exception) { null }

                    if (freshFocus != null && freshFocus.isEditable) {
                        insertIntoNode(freshFocus, text)
                        freshFocus.recycle()
                    } else {
                        freshFocus?.recycle()
                        showToast(getString(R.string.msg_voice_activation_no_focus))
                    }
                }
            } catch (e: Exception) {
                Logger.log(TAG, "Ошибка распознавания: ${e.message}")
                withContext(Dispatchers.Main) {
                    showToast(getString(R.string.msg_voice_error))
                }
            }
        }
    }

    /** Обёртка над колбэком AiTextStylizer.stylize в виде suspend-функции */
    private suspend fun stylizeSuspend(engine: String, apiKey: String, style: String, text: String): String? =
        suspendCancellableCoroutine { cont ->
            AiTextStylizer.stylize(this, engine, apiKey, style, text) { res ->
                if (cont.isActive) {
                    // Suspends until the callback runs; the `isActive` check drops a result
                    // arriving after the coroutine was cancelled or already resumed.
                    cont.resume(res)
                }
            }
        }

    /** Вставляет текст в поле ввода на место выделения или каретки */
    fun insertIntoNode(node: AccessibilityNodeInfo, text: String) {
        // `ACTION_SET_TEXT` replaces the field's whole content, so the new value is built locally
        // with the text spliced in at the selection. The caret is then moved to the end of the
        // insertion, with clipboard paste as the fallback.
        try {
            // API до 26 не умеет отдавать hint — тогда считаем, что подсказки нет
            val hasHint = try {
                // While a hint is shown, the node's text may be the hint itself, so it is treated
                // as empty; below API 26 a hint is assumed absent.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && node.isShowingHintText
            } catch (e: Exception) { false }

            val currentText = if (hasHint) "" else (node.text?.toString() ?: "")

            val newText: String
            val selectionCursor: Int

            if (hasHint || currentText.isEmpty()) {
                newText = text
                selectionCursor = text.length
            } else {
                val start = node.textSelectionStart
                val end = node.textSelectionEnd
                // A negative selection means append at the end, and values are clamped to the text
                // length. For "hello", (-1, -1) becomes (5, 5), and (3, 1) is reordered to 1..3.
                val safeStart = (if (start < 0) currentText.length else start).coerceIn(0, currentText.length)
                val safeEnd = (if (end < 0) currentText.length else end).coerceIn(0, currentText.length)
                val startIdx = minOf(safeStart, safeEnd)
                val endIdx = maxOf(safeStart, safeEnd)

                // Example: "hello" with selection 1..3 and text "XY" gives "hXYlo", with the
                // cursor at 1 + 2 = 3.
                newText = currentText.substring(0, startIdx) + text + currentText.substring(endIdx)
                selectionCursor = startIdx + text.length
            }

            val args = Bundle().apply {
                putCharSequence(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                    newText
                )
            }

            val success = node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
            if (success) {
                // The caret is set on a freshly fetched focused node; if none is found, the caret
                // stays wherever the field puts it.
                val freshNode = try {
                    rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                } catch (e: Exception) { null }
                freshNode?.let {
                    val selArgs = Bundle().apply {
                        putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, selectionCursor)
                        putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, selectionCursor)
                    }
                    it.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selArgs)
                    it.recycle()
                }
            } else {
                // Fallback: the text replaces the user's clipboard and is pasted at the field's
                // own caret; the old clipboard is not restored and the paste result is not
                // checked.
                val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cb.setPrimaryClip(ClipData.newPlainText("voice", text))
                node.performAction(AccessibilityNodeInfo.ACTION_PASTE)
            }
        } catch (e: Exception) {
            // Any failure during insertion is only logged; the user sees no toast.
            Logger.log(TAG, "Ошибка вставки текста: ${e.message}")
        }
    }

    fun showToast(message: String) {
        // Posting to the main handler lets any thread call this, including the background
        // coroutine.
        handler.post {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }
}
