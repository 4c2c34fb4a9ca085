/*
 * Settings screen for voice input. It covers the recognition engine and its API key, the text
 * style, downloading the offline Whisper model and sharing it with other apps, volume-key
 * activation through an accessibility service with its trigger and double-press window, and the
 * vibration and sound toggles. There is no save step: every control writes straight to
 * PrefsManager when it changes, and the button labels are rebuilt from the stored values
 * afterwards. onCreate must assign the lateinit view fields before the refresh helpers run.
 * onResume re-reads the accessibility state because the user may come back from system settings.
 */
package com.selrelin.notepad

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.launch

class VoiceSettingsActivity : AppCompatActivity() {

    /**
     * Created first in onCreate, before any view is touched; every handler and helper reads and
     * writes settings through it.
     */
    private lateinit var prefs: PrefsManager

    /**
     * The order of these lists is the order of the choice dialogs, and the dialog's `which` index
     * is mapped back to an id through the same list.
     */
    private val engineIds  = PrefsManager.VOICE_ENGINES
    private val styleIds   = PrefsManager.VOICE_STYLES
    private val triggerIds = PrefsManager.VOICE_ACTIVATION_TRIGGERS

    // Для запроса permission RECORD_AUDIO — нужен когда переключаем
    // voice activation в true и оно вообще не выдано.
    private val recordAudioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* результат не используется */ }

    /**
     * The view fields are looked up before refreshEngineLabel, refreshStyleLabel and
     * updateFieldsVisibility run, because those helpers read the lateinit fields and would throw
     * if called earlier.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PrefsManager(this)
        setContentView(R.layout.activity_voice_settings)

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        btnVoiceEngine = findViewById(R.id.btnVoiceEngine)
        val tilApiKey: TextInputLayout = findViewById(R.id.tilApiKey)
        val etApiKey: TextInputEditText = findViewById(R.id.etApiKey)
        btnVoiceStyle = findViewById(R.id.btnVoiceStyle)
        val whisperDownloadGroup: LinearLayout = findViewById(R.id.whisperDownloadGroup)
        val tvWhisperSizeLabel: TextView = findViewById(R.id.tvWhisperSizeLabel)
        val btnDownloadWhisperModel: Button = findViewById(R.id.btnDownloadWhisperModel)
        val progressWhisperDownload: ProgressBar = findViewById(R.id.progressWhisperDownload)
        val tvWhisperDownloadStatus: TextView = findViewById(R.id.tvWhisperDownloadStatus)
        val cbShareWhisper: CheckBox = findViewById(R.id.cbShareWhisper)
        cbVoiceActivation = findViewById(R.id.cbVoiceActivation)
        tvAccessibilityStatus = findViewById(R.id.tvAccessibilityStatus)
        btnVoiceActivationTrigger = findViewById(R.id.btnVoiceActivationTrigger)

        refreshEngineLabel()
        refreshStyleLabel()

        updateFieldsVisibility(tilApiKey, etApiKey, whisperDownloadGroup,
            tvWhisperSizeLabel, tvWhisperDownloadStatus, prefs.voiceEngine)

        btnVoiceEngine.setOnClickListener {
            val labels = engineIds.map { engineLabel(it) }.toTypedArray()
            // If the stored id is not in the list, indexOf returns -1 and coerceAtLeast turns it
            // into 0, so the dialog preselects the first engine instead of nothing.
            val current = engineIds.indexOf(prefs.voiceEngine).coerceAtLeast(0)
            AlertDialog.Builder(this)
                .setTitle(R.string.voice_engine_label)
                .setSingleChoiceItems(labels, current) { dialog, which ->
                    val engine = engineIds[which]
                    // The engine is stored before updateFieldsVisibility runs. Its setText on the
                    // key field fires the watcher below, which saves under prefs.voiceEngine; with
                    // the old engine still stored, the new engine's key would be written over the
                    // old engine's key.
                    prefs.voiceEngine = engine
                    refreshEngineLabel()
                    updateFieldsVisibility(tilApiKey, etApiKey, whisperDownloadGroup,
                        tvWhisperSizeLabel, tvWhisperDownloadStatus, engine)
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.btn_cancel, null)
                .show()
        }

        btnVoiceStyle.setOnClickListener {
            val labels = styleIds.map { styleLabel(it) }.toTypedArray()
            val current = styleIds.indexOf(prefs.voiceStyle).coerceAtLeast(0)
            AlertDialog.Builder(this)
                .setTitle(R.string.voice_style_label)
                .setSingleChoiceItems(labels, current) { dialog, which ->
                    prefs.voiceStyle = styleIds[which]
                    refreshStyleLabel()
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.btn_cancel, null)
                .show()
        }

        // Saves the key on every edit, under whichever engine is currently stored; a null Editable
        // is saved as an empty string.
        etApiKey.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val engine = prefs.voiceEngine
                prefs.setVoiceApiKeyFor(engine, s?.toString() ?: "")
            }
        })

        // Whisper offline: онлайн-скачивание модели
        btnDownloadWhisperModel.setOnClickListener {
            // The button stays disabled until downloadModel returns, so a second tap cannot start
            // a parallel download.
            btnDownloadWhisperModel.isEnabled = false
            progressWhisperDownload.visibility = View.VISIBLE
            progressWhisperDownload.progress = 0
            tvWhisperDownloadStatus.text = getString(R.string.msg_whisper_downloading, 0)
            // The coroutine is tied to the activity lifecycle and is cancelled if the activity is
            // destroyed mid-download.
            lifecycleScope.launch {
                val ok = WhisperOfflineManager.downloadModel(this@VoiceSettingsActivity) { p ->
                    runOnUiThread {
                        progressWhisperDownload.progress = p
                        tvWhisperDownloadStatus.text =
                            getString(R.string.msg_whisper_downloading, p)
                    }
                }
                // lifecycleScope resumes on the main dispatcher, so these view changes after the
                // download run on the main thread without runOnUiThread.
                btnDownloadWhisperModel.isEnabled = true
                progressWhisperDownload.visibility = View.GONE
                if (ok) {
                    Toast.makeText(this@VoiceSettingsActivity,
                        getString(R.string.msg_whisper_download_done), Toast.LENGTH_LONG).show()
                    // On success the status line shows the downloaded-model label; on failure it
                    // is cleared to an empty string.
                    refreshWhisperStatus(tvWhisperDownloadStatus)
                } else {
                    Toast.makeText(this@VoiceSettingsActivity,
                        getString(R.string.msg_whisper_download_failed), Toast.LENGTH_LONG).show()
                    tvWhisperDownloadStatus.text = ""
                }
            }
        }

        // === Cross-app sharing toggle ===
        cbShareWhisper.isChecked = prefs.shareWhisperWithOtherApps
        // The listener is attached after the initial isChecked is set, so restoring the stored
        // value does not run the handler.
        cbShareWhisper.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Включаем → нужна модель
                if (WhisperOfflineManager.isModelDownloaded(this)) {
                    prefs.shareWhisperWithOtherApps = true
                } else {
                    // The preference is not written here; it becomes true only inside
                    // confirmAndDownloadForSharing after a successful download.
                    confirmAndDownloadForSharing(cbShareWhisper)
                }
            } else {
                prefs.shareWhisperWithOtherApps = false
            }
        }

        findViewById<Button>(R.id.btnVoiceSnippets).setOnClickListener {
            startActivity(Intent(this, VoiceSnippetsActivity::class.java))
        }

        // === Активация голосового ввода кнопками громкости ===
        cbVoiceActivation.isChecked = prefs.voiceActivationEnabled
        // The preference follows the checkbox at once, whether or not the permission or the
        // accessibility service is granted afterwards.
        cbVoiceActivation.setOnCheckedChangeListener { _, isChecked ->
            prefs.voiceActivationEnabled = isChecked
            if (isChecked) {
                if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                    // The permission result is ignored, so the box stays checked even if the user
                    // denies the request.
                    recordAudioPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
                }
                // Both checks run, so the permission prompt and the explanation dialog can appear
                // together.
                if (!isAccessibilityServiceEnabled()) {
                    showAccessibilityExplanationDialog()
                }
            }
            refreshAccessibilityStatus()
        }

        // Кнопка выбора события активации.
        refreshTriggerLabel()

        // Поле окна двойного нажатия — показываем только для триггеров с двойным нажатием.
        val doublePressWindowGroup: LinearLayout = findViewById(R.id.doublePressWindowGroup)
        val etDoublePressWindow: TextInputEditText = findViewById(R.id.etDoublePressWindow)
        // Visibility comes from the stored trigger; only the two double-press triggers show the
        // window field.
        updateDoublePressWindowVisibility(doublePressWindowGroup)
        // setText runs before the watcher is added, so filling in the stored value does not write
        // it back.
        etDoublePressWindow.setText(prefs.voiceActivationDoublePressWindowMs.toString())
        etDoublePressWindow.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val ms = s?.toString()?.toIntOrNull()
                // Only whole numbers inside the allowed range are stored; while the user types,
                // intermediate out-of-range or empty text is skipped and the last valid value
                // stays saved.
                if (ms != null && ms in PrefsManager.DOUBLE_PRESS_WINDOW_MIN_MS..PrefsManager.DOUBLE_PRESS_WINDOW_MAX_MS) {
                    prefs.voiceActivationDoublePressWindowMs = ms
                }
            }
        })
        // Потеря фокуса — при недопустимом значении показываем ошибку
        // и возвращаем сохранённое значение.
        etDoublePressWindow.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Checked again when the field loses focus, because out-of-range text was never
                // saved: empty or non-numeric text gives null, which shows the error and restores
                // the stored number.
                val ms = etDoublePressWindow.text?.toString()?.toIntOrNull()
                if (ms == null || ms !in PrefsManager.DOUBLE_PRESS_WINDOW_MIN_MS..PrefsManager.DOUBLE_PRESS_WINDOW_MAX_MS) {
                    Toast.makeText(this,
                        getString(R.string.msg_double_press_window_invalid),
                        Toast.LENGTH_SHORT).show()
                    // The restored text fires the watcher, which stores the same in-range value
                    // again.
                    etDoublePressWindow.setText(prefs.voiceActivationDoublePressWindowMs.toString())
                }
            }
        }

        btnVoiceActivationTrigger.setOnClickListener {
            val labels = triggerIds.map { triggerLabel(it) }.toTypedArray()
            val current = triggerIds.indexOf(prefs.voiceActivationTrigger).coerceAtLeast(0)
            // Same single-choice pattern as the engine dialog; an unknown stored trigger
            // preselects the first entry.
            AlertDialog.Builder(this)
                .setTitle(R.string.settings_voice_activation_trigger_label)
                .setSingleChoiceItems(labels, current) { dialog, which ->
                    prefs.voiceActivationTrigger = triggerIds[which]
                    refreshTriggerLabel()
                    // Re-evaluated after every choice, so switching from a hold trigger to a
                    // double-press trigger reveals the window field.
                    updateDoublePressWindowVisibility(doublePressWindowGroup)
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.btn_cancel, null)
                .show()
        }

        // Sets the status text once at creation; onResume and the activation checkbox refresh it
        // later.
        refreshAccessibilityStatus()

        // === Тактильная обратная связь (вибрация + звук) ===
        val cbStart: CheckBox = findViewById(R.id.cbVoiceVibrationStart)
        // Each feedback checkbox is set from prefs before its listener is attached, then mirrors
        // its state into prefs on every change.
        cbStart.isChecked = prefs.voiceVibrationStartEnabled
        cbStart.setOnCheckedChangeListener { _, isChecked ->
            prefs.voiceVibrationStartEnabled = isChecked
        }
        val cbEnd: CheckBox = findViewById(R.id.cbVoiceVibrationEnd)
        cbEnd.isChecked = prefs.voiceVibrationEndEnabled
        cbEnd.setOnCheckedChangeListener { _, isChecked ->
            prefs.voiceVibrationEndEnabled = isChecked
        }
        val cbSound: CheckBox = findViewById(R.id.cbVoiceSound)
        cbSound.isChecked = prefs.voiceSoundEnabled
        cbSound.setOnCheckedChangeListener { _, isChecked ->
            prefs.voiceSoundEnabled = isChecked
        }
    }

    /**
     * Assigned in onCreate and read by the refresh helpers, so those helpers must not run before
     * onCreate has set these fields.
     */
    private lateinit var btnVoiceEngine: Button
    private lateinit var btnVoiceStyle: Button
    private lateinit var cbVoiceActivation: CheckBox
    private lateinit var tvAccessibilityStatus: TextView
    private lateinit var btnVoiceActivationTrigger: Button

    /**
     * Shows the downloaded label with the model size only when the model is present; otherwise it
     * shows an empty string.
     */
    private fun refreshWhisperStatus(tvStatus: TextView) {
        tvStatus.text = if (WhisperOfflineManager.isModelDownloaded(this)) {
            getString(R.string.whisper_model_downloaded_label,
                WhisperOfflineManager.MODEL_SIZE_LABEL)
        } else ""
    }

    /**
     * The stored engine id is turned into a readable name by engineLabel and placed into the row
     * format string.
     */
    private fun refreshEngineLabel() {
        btnVoiceEngine.text = getString(
            R.string.setting_row_voice_engine,
            engineLabel(prefs.voiceEngine))
    }

    private fun refreshStyleLabel() {
        btnVoiceStyle.text = getString(
            R.string.setting_row_voice_style,
            styleLabel(prefs.voiceStyle))
    }

    /**
     * Only grok and gigachat show the API key field and enable the style button; every other
     * engine hides the key and dims the style button to half opacity. Only whisper_offline shows
     * the download group.
     */
    private fun updateFieldsVisibility(
        tilApiKey: TextInputLayout,
        etApiKey: TextInputEditText,
        whisperDownloadGroup: LinearLayout,
        tvWhisperSizeLabel: TextView,
        tvWhisperDownloadStatus: TextView,
        engine: String
    ) {
        val needsKey = engine == "grok" ||
                engine == "gigachat"
        tilApiKey.visibility = if (needsKey) View.VISIBLE else View.GONE
        // Loading the saved key fires the key watcher, which writes that same key back for the
        // engine.
        if (needsKey) etApiKey.setText(prefs.voiceApiKeyFor(engine))

        val needsStyle = needsKey
        btnVoiceStyle.isEnabled = needsStyle
        btnVoiceStyle.alpha = if (needsStyle) 1.0f else 0.5f

        val isOffline = engine == "whisper_offline"
        whisperDownloadGroup.visibility = if (isOffline) View.VISIBLE else View.GONE
        if (isOffline) {
            tvWhisperSizeLabel.text = getString(
                R.string.whisper_model_size_label,
                WhisperOfflineManager.MODEL_SIZE_LABEL)
            refreshWhisperStatus(tvWhisperDownloadStatus)
        }
    }

    /**
     * Runs every time the screen comes back, so the status reflects a service the user just
     * enabled or disabled in system settings.
     */
    override fun onResume() {
        super.onResume()
        refreshAccessibilityStatus()
    }

    private fun refreshAccessibilityStatus() {
        tvAccessibilityStatus.text = if (isAccessibilityServiceEnabled()) {
            getString(R.string.voice_activation_status_on)
        } else {
            getString(R.string.voice_activation_status_off)
        }
    }

    /**
     * Returns false when the system service cannot be obtained; otherwise true only if an enabled
     * service matches both this app's package and the activation service's class name.
     */
    private fun isAccessibilityServiceEnabled(): Boolean {
        val am = getSystemService(ACCESSIBILITY_SERVICE) as? AccessibilityManager
            ?: return false
        // FEEDBACK_ALL_MASK sets every feedback-type bit, so services of any feedback type are listed.
        val enabled = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        return enabled.any {
            it.resolveInfo.serviceInfo.packageName == packageName &&
                it.resolveInfo.serviceInfo.name ==
                    VoiceActivationAccessibilityService::class.java.name
        }
    }

    /**
     * The positive button opens the system accessibility settings. If starting that activity
     * throws, a toast is shown instead of a crash.
     */
    private fun showAccessibilityExplanationDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.voice_activation_explain_title)
            .setMessage(getString(
                R.string.voice_activation_explain_body,
                getString(R.string.accessibility_service_label)))
            .setPositiveButton(R.string.btn_open_accessibility_settings) { _, _ ->
                try {
                    startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
                } catch (e: Exception) {
                    Toast.makeText(this,
                        "Не удалось открыть настройки",
                        Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.btn_close, null)
            .show()
    }

    /**
     * Если модель не скачана и пользователь включает "Расшарить Whisper" —
     * предлагаем скачать её; при отказе или неудачной загрузке галочка снимается.
     */
    private fun confirmAndDownloadForSharing(cbShareWhisper: CheckBox) {
        // The preference is never set true here before the download finishes. Cancel or dismissing
        // the dialog unchecks the box, and that fires the checkbox listener, which stores false.
        AlertDialog.Builder(this)
            .setTitle(R.string.msg_share_whisper_need_model_title)
            .setPositiveButton(R.string.btn_download_generic) { _, _ ->
                Toast.makeText(this, getString(R.string.msg_share_whisper_downloading),
                    Toast.LENGTH_SHORT).show()
                lifecycleScope.launch {
                    // The progress callback is empty, so this path shows only the start toast and
                    // the final result.
                    val ok = WhisperOfflineManager.downloadModel(this@VoiceSettingsActivity) { _ -> }
                    if (ok) {
                        // The box may have been unchecked during the download.
                        prefs.shareWhisperWithOtherApps = cbShareWhisper.isChecked
                        Toast.makeText(this@VoiceSettingsActivity,
                            getString(R.string.msg_whisper_download_done), Toast.LENGTH_LONG).show()
                    } else {
                        // Unchecking fires the checkbox listener, which stores false for sharing.
                        cbShareWhisper.isChecked = false
                        Toast.makeText(this@VoiceSettingsActivity,
                            getString(R.string.msg_whisper_download_failed), Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton(R.string.btn_cancel) { _, _ ->
                cbShareWhisper.isChecked = false
            }
            .setOnCancelListener { cbShareWhisper.isChecked = false }
            .show()
    }

    /**
     * The stored trigger id is turned into a readable name by triggerLabel and placed into the row
     * format string.
     */
    private fun refreshTriggerLabel() {
        btnVoiceActivationTrigger.text = getString(
            R.string.setting_row_trigger, triggerLabel(prefs.voiceActivationTrigger))
    }

    private fun updateDoublePressWindowVisibility(group: LinearLayout) {
        // Only these two ids count as double-press triggers; the hold triggers and any unknown id
        // hide the window field.
        val isDoubleClick = prefs.voiceActivationTrigger == "vol_up_double"
            || prefs.voiceActivationTrigger == "vol_down_double"
        group.visibility = if (isDoubleClick) View.VISIBLE else View.GONE
    }

    /**
     * An id with no matching string resource is shown as the raw id, so the dialog still lists it.
     */
    private fun triggerLabel(id: String): String = when (id) {
        "vol_up_double" ->
            getString(R.string.trigger_vol_up_double)
        "vol_down_double" ->
            getString(R.string.trigger_vol_down_double)
        "vol_up_hold" ->
            getString(R.string.trigger_vol_up_hold)
        "vol_down_hold" ->
            getString(R.string.trigger_vol_down_hold)
        else -> id
    }

    /**
     * The same raw-id fallback applies to engines missing from this mapping.
     */
    private fun engineLabel(id: String): String = when (id) {
        "whisper_offline" ->
            getString(R.string.voice_engine_whisper)
        "android" ->
            getString(R.string.voice_engine_android)
        "grok" ->
            getString(R.string.voice_engine_grok)
        "gigachat" ->
            getString(R.string.voice_engine_gigachat)
        else -> id
    }

    /**
     * The same raw-id fallback applies to styles missing from this mapping.
     */
    private fun styleLabel(id: String): String = when (id) {
        "none" ->
            getString(R.string.style_none)
        "presentable" ->
            getString(R.string.style_presentable)
        "business" ->
            getString(R.string.style_business)
        "flattering" ->
            getString(R.string.style_flattering)
        "angry" ->
            getString(R.string.style_angry)
        "humor" ->
            getString(R.string.style_humor)
        else -> id
    }
}
