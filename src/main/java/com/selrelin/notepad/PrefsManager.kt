/*
 * Persists the editor's settings in one private SharedPreferences file, with one Kotlin property
 * or getter/setter pair per key. Every read supplies a default, so a fresh install behaves as if
 * each setting held its companion default. Every write goes through apply(), which updates the
 * in-memory map at once and saves to disk in the background, so a read right after a set already
 * sees the new value. The companion object holds the string ids that the string-valued settings
 * are expected to contain, plus the lists that group them.
 */
package com.selrelin.notepad

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/**
 * Holds no state of its own beyond the preferences handle, so several instances built from any
 * Context share the same stored values.
 */
class PrefsManager(context: Context) {

    /**
     * The file name is fixed, so every instance reads and writes the same file.
     */
    private val prefs = context.getSharedPreferences("notepad_prefs", Context.MODE_PRIVATE)

    /**
     * The elvis fallback only satisfies the nullable return type of getString, because an absent
     * key already yields the given default.
     */
    var defaultEncoding: String
        get() = prefs.getString("default_encoding", "UTF-8") ?: "UTF-8"
        set(v) = prefs.edit().putString("default_encoding", v).apply()

    var colorScheme: String
        get() = prefs.getString("color_scheme", "black") ?: "black"
        set(v) = prefs.edit().putString("color_scheme", v).apply()

    var fontColor: String
        get() = prefs.getString("font_color", "red") ?: "red"
        set(v) = prefs.edit().putString("font_color", v).apply()

    var buttonColor: String
        get() = prefs.getString("button_color", "yellow") ?: "yellow"
        set(v) = prefs.edit().putString("button_color", v).apply()

    /**
     * Boolean flags default to true here, so sounds and vibration are on until the user turns them
     * off.
     */
    var vibrationEnabled: Boolean
        get() = prefs.getBoolean("vibration_enabled", true)
        set(v) = prefs.edit().putBoolean("vibration_enabled", v).apply()

    var soundsEnabled: Boolean
        get() = prefs.getBoolean("sounds_enabled", true)
        set(v) = prefs.edit().putBoolean("sounds_enabled", v).apply()

    // Последнее дерево SAF
    fun getLastTreeUri(): String? = prefs.getString("last_tree_uri", null)
    /**
     * Returns null when nothing is stored. Uri.parse does not check the string, so a malformed
     * value still comes back as a Uri.
     */
    fun lastTreeUriParsed(): Uri? = getLastTreeUri()?.let { Uri.parse(it) }
    /**
     * Passing null removes the key through SharedPreferences, after which both getters return null
     * again.
     */
    fun setLastTreeUri(v: String?) = prefs.edit().putString("last_tree_uri", v).apply()

    /**
     * An absent key means all seven actions are enabled. A stored empty string means none are:
     * split gives [""], and the blank filter drops it, so clearing every action persists instead
     * of reverting to defaults. Example: "paste,,number_lines" becomes {paste, number_lines}.
     */
    fun getEnabledActions(): Set<String> {
        val raw = prefs.getString("enabled_actions", null) ?: return DEFAULT_ACTIONS
        return raw.split(",").filter { it.isNotBlank() }.toSet()
    }
    /**
     * The saved order follows the set's iteration order, which getEnabledActions does not rely on
     * because it rebuilds a set.
     */
    fun setEnabledActions(actions: Set<String>) {
        prefs.edit().putString("enabled_actions", actions.joinToString(",")).apply()
    }

    var multiWindowEnabled: Boolean
        get() = prefs.getBoolean("multiwindow_enabled", true)
        set(v) = prefs.edit().putBoolean("multiwindow_enabled", v).apply()

    /**
     * Defaults to 2 and, unlike the double-press window, is stored without any range check.
     */
    var windowCount: Int
        get() = prefs.getInt("window_count", 2)
        set(v) = prefs.edit().putInt("window_count", v).apply()

    // Жесты редактора
    var gestureRightAction: String
        get() = prefs.getString("gesture_right_action", GESTURE_ACTION_NEXT_TAB) ?: GESTURE_ACTION_NEXT_TAB
        set(v) = prefs.edit().putString("gesture_right_action", v).apply()

    /**
     * The four swipe directions default to previous tab (left), next tab (right), voice input (up)
     * and actions menu (down).
     */
    var gestureLeftAction: String
        get() = prefs.getString("gesture_left_action", GESTURE_ACTION_PREV_TAB) ?: GESTURE_ACTION_PREV_TAB
        set(v) = prefs.edit().putString("gesture_left_action", v).apply()

    var gestureUpAction: String
        get() = prefs.getString("gesture_up_action", GESTURE_ACTION_VOICE) ?: GESTURE_ACTION_VOICE
        set(v) = prefs.edit().putString("gesture_up_action", v).apply()

    var gestureDownAction: String
        get() = prefs.getString("gesture_down_action", GESTURE_ACTION_ACTIONS_MENU) ?: GESTURE_ACTION_ACTIONS_MENU
        set(v) = prefs.edit().putString("gesture_down_action", v).apply()

    // Обновления
    var autoCheckUpdates: Boolean
        get() = prefs.getBoolean("auto_check_update", true)
        set(v) = prefs.edit().putBoolean("auto_check_update", v).apply()

    // Озвучка спецсимволов
    var symbolAnnouncementEnabled: Boolean
        get() = prefs.getBoolean("symbol_announcement_enabled", true)
        set(v) = prefs.edit().putBoolean("symbol_announcement_enabled", v).apply()

    // Был ли показан запрос разрешений при первом запуске
    var permissionsRequested: Boolean
        get() = prefs.getBoolean("permissions_requested_once", false)
        set(v) = prefs.edit().putBoolean("permissions_requested_once", v).apply()

    // Голосовой ввод: движок распознавания речи
    var voiceEngine: String
        get() = prefs.getString("voice_engine", ENGINE_ANDROID) ?: ENGINE_ANDROID
        set(v) = prefs.edit().putString("voice_engine", v).apply()

    // Стиль оформления голосового ввода
    var voiceStyle: String
        get() = prefs.getString("voice_style", STYLE_NONE) ?: STYLE_NONE
        set(v) = prefs.edit().putString("voice_style", v).apply()

    // Отдельные API-ключи для каждого движка
    var voiceApiKeyGrok: String
        get() = prefs.getString("voice_key_grok", "") ?: ""
        set(v) = prefs.edit().putString("voice_key_grok", v).apply()

    /**
     * Each key defaults to an empty string, so callers cannot tell an unset key from one cleared
     * to "".
     */
    var voiceApiKeyGemini: String
        get() = prefs.getString("voice_key_gemini", "") ?: ""
        set(v) = prefs.edit().putString("voice_key_gemini", v).apply()

    var voiceApiKeyGigaChat: String
        get() = prefs.getString("voice_key_gigachat", "") ?: ""
        set(v) = prefs.edit().putString("voice_key_gigachat", v).apply()

    // Разрешить другим приложениям использовать оффлайн-модель Whisper.
    // По умолчанию ВЫКЛЮЧЕНО.
    var shareWhisperWithOtherApps: Boolean
        get() = prefs.getBoolean("share_whisper_with_other_apps", false)
        set(v) = prefs.edit().putBoolean("share_whisper_with_other_apps", v).apply()

    /**
     * Only the three cloud engines have a stored key. ENGINE_ANDROID, ENGINE_WHISPER and any
     * unknown id get "".
     */
    fun voiceApiKeyFor(engine: String): String = when (engine) {
        ENGINE_GROK -> voiceApiKeyGrok
        ENGINE_GEMINI -> voiceApiKeyGemini
        ENGINE_GIGACHAT -> voiceApiKeyGigaChat
        else -> ""
    }
    /**
     * For an engine id without a key slot, nothing is written and the call has no effect.
     */
    fun setVoiceApiKeyFor(engine: String, v: String) {
        when (engine) {
            ENGINE_GROK -> voiceApiKeyGrok = v
            ENGINE_GEMINI -> voiceApiKeyGemini = v
            ENGINE_GIGACHAT -> voiceApiKeyGigaChat = v
        }
    }

    // Активация голосового набора хардкейами (volume up / volume down, hold/double)
    var voiceActivationEnabled: Boolean
        get() = prefs.getBoolean("voice_activation_enabled", false)
        set(v) = prefs.edit().putBoolean("voice_activation_enabled", v).apply()

    var voiceActivationTrigger: String
        get() = prefs.getString("voice_activation_trigger", TRIGGER_VOL_UP_HOLD) ?: TRIGGER_VOL_UP_HOLD
        set(v) = prefs.edit().putString("voice_activation_trigger", v).apply()

    /**
     * The setter clamps to 150..1000 ms, so 50 is stored as 150, 2000 as 1000, and 400 as is. The
     * getter returns the stored int without clamping again.
     */
    var voiceActivationDoublePressWindowMs: Int
        get() = prefs.getInt("voice_activation_double_window_ms", DOUBLE_PRESS_WINDOW_DEFAULT_MS)
        set(v) = prefs.edit().putInt("voice_activation_double_window_ms", v.coerceIn(DOUBLE_PRESS_WINDOW_MIN_MS, DOUBLE_PRESS_WINDOW_MAX_MS)).apply()

    // Вибрация и звук голосового набора
    var voiceVibrationStartEnabled: Boolean
        get() = prefs.getBoolean("voice_vibration_start", true)
        set(v) = prefs.edit().putBoolean("voice_vibration_start", v).apply()

    var voiceVibrationEndEnabled: Boolean
        get() = prefs.getBoolean("voice_vibration_end", true)
        set(v) = prefs.edit().putBoolean("voice_vibration_end", v).apply()

    var voiceSoundEnabled: Boolean
        get() = prefs.getBoolean("voice_sound_enabled", true)
        set(v) = prefs.edit().putBoolean("voice_sound_enabled", v).apply()

    companion object {
        const val ENGINE_ANDROID = "android"
        const val ENGINE_WHISPER = "whisper_offline"
        const val ENGINE_GROK = "grok"
        const val ENGINE_GEMINI = "gemini"
        const val ENGINE_GIGACHAT = "gigachat"
        // Holds four engine ids in this order. ENGINE_GEMINI is not among them, although
        // voiceApiKeyFor accepts it.
        val VOICE_ENGINES = listOf(ENGINE_GROK, ENGINE_GIGACHAT, ENGINE_ANDROID, ENGINE_WHISPER)

        // Стили оформления голосового ввода
        const val STYLE_NONE = "none"
        const val STYLE_BUSINESS = "business"
        const val STYLE_HUMOR = "humor"
        const val STYLE_FLATTERING = "flattering"
        const val STYLE_ANGRY = "angry"
        const val STYLE_PRESENTABLE = "presentable"
        // STYLE_NONE comes first and is also the value voiceStyle returns when nothing is stored.
        val VOICE_STYLES = listOf(STYLE_NONE, STYLE_BUSINESS, STYLE_HUMOR, STYLE_FLATTERING, STYLE_ANGRY, STYLE_PRESENTABLE)

        const val ACTION_SELECT_ALL_COPY = "select_all_copy"
        const val ACTION_CLEAR_EDITOR = "clear_editor"
        const val ACTION_OPEN_LAST_UNSAVED = "open_last_unsaved"
        const val ACTION_NUMBER_LINES = "number_lines"
        const val ACTION_CONVERT_ENCODING = "convert_encoding"
        const val ACTION_PASTE = "paste"
        const val ACTION_DOCUMENT_INFO = "document_info"

        val ALL_ACTIONS = listOf(
            ACTION_SELECT_ALL_COPY, ACTION_CLEAR_EDITOR, ACTION_OPEN_LAST_UNSAVED,
            ACTION_NUMBER_LINES, ACTION_CONVERT_ENCODING, ACTION_PASTE, ACTION_DOCUMENT_INFO
        )
        // Used by getEnabledActions when the key is absent, so the default enables every entry of
        // ALL_ACTIONS.
        val DEFAULT_ACTIONS: Set<String> = ALL_ACTIONS.toSet()

        // Триггеры активации голосового набора хардкейами
        const val TRIGGER_VOL_UP_HOLD = "vol_up_hold"
        const val TRIGGER_VOL_DOWN_HOLD = "vol_down_hold"
        const val TRIGGER_VOL_UP_DOUBLE = "vol_up_double"
        const val TRIGGER_VOL_DOWN_DOUBLE = "vol_down_double"
        // TRIGGER_VOL_UP_HOLD is the default for voiceActivationTrigger, but voice activation
        // itself is off by default.
        val VOICE_ACTIVATION_TRIGGERS = listOf(
            TRIGGER_VOL_UP_HOLD, TRIGGER_VOL_DOWN_HOLD, TRIGGER_VOL_UP_DOUBLE, TRIGGER_VOL_DOWN_DOUBLE
        )
        // The default lies inside the 150..1000 clamp range, so it is never changed by the setter.
        const val DOUBLE_PRESS_WINDOW_DEFAULT_MS = 400
        const val DOUBLE_PRESS_WINDOW_MIN_MS = 150
        const val DOUBLE_PRESS_WINDOW_MAX_MS = 1000

        // Действия жестов
        const val GESTURE_ACTION_NONE = "none"
        const val GESTURE_ACTION_ACTIONS_MENU = "actions_menu"
        const val GESTURE_ACTION_NEXT_TAB = "next_tab"
        const val GESTURE_ACTION_PREV_TAB = "prev_tab"
        const val GESTURE_ACTION_VOICE = "voice"
        // GESTURE_ACTION_NONE has the same string as STYLE_NONE. They are stored under different
        // keys, so the shared value does not collide.
        val GESTURE_ACTIONS = listOf(
            GESTURE_ACTION_NONE, GESTURE_ACTION_ACTIONS_MENU, GESTURE_ACTION_NEXT_TAB,
            GESTURE_ACTION_PREV_TAB, GESTURE_ACTION_VOICE
        )
    }
}
