/*
 * Builds the settings screen: each option is read from PrefsManager into its control when the
 * screen is created, and written back as soon as the user changes it. The four list options share
 * one single-choice dialog. After a pick, the option's refresh method rewrites its button text,
 * and a scheme pick also repaints the background through applyStyle. Other rows open separate
 * settings activities or save the Logger snapshot as a text file in Downloads. prefs and the four
 * picker buttons must be assigned before any refresh or style call.
 */
package com.selrelin.notepad

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Full-screen settings screen.
 *
 *   • Тип кодировки по умолчанию — opens a single-choice picker.
 *   • Схема цветов               — Black on white / White on black.
 *   • Font and button colors, vibration, sounds, multiple windows,
 *     gestures, update checks, symbol announcement and log creation.
 *
 * The background of the screen reacts to the color scheme immediately.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any view work; every refresh method and applyStyle reads it, so
     * using them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: PrefsManager

    /**
     * These buttons are kept as fields because the refresh methods rewrite their text from outside
     * onCreate.
     */
    private lateinit var btnEncoding: Button
    private lateinit var btnScheme: Button
    private lateinit var btnFontColor: Button
    private lateinit var btnButtonColor: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PrefsManager(this)
        setContentView(R.layout.activity_settings)

        val root = findViewById<ScrollView>(R.id.settingsRoot)
        val back = findViewById<Button>(R.id.btnBack)
        btnEncoding = findViewById(R.id.btnEncoding)
        btnScheme = findViewById(R.id.btnScheme)
        btnFontColor = findViewById(R.id.btnFontColor)
        btnButtonColor = findViewById(R.id.btnButtonColor)
        val cbVibration = findViewById<CheckBox>(R.id.cbVibration)
        val cbSounds = findViewById<CheckBox>(R.id.cbSounds)

        // Runs before any listener is attached, so the first frame already uses the stored scheme.
        applyStyle(root)

        back.setOnClickListener { finish() }

        // --- default encoding ---
        val encodings = resources.getStringArray(R.array.encodings)
        // Sets the label once from the stored value; after that it changes only when a pick is
        // made.
        refreshEncodingLabel()
        btnEncoding.setOnClickListener {
            // If the stored encoding is not in the array, indexOf gives -1 and showPicker
            // preselects the first entry, but the preference stays unchanged until the user taps
            // an item.
            showPicker(
                title = getString(R.string.settings_default_encoding),
                items = encodings.toList(),
                selectedIndex = encodings.indexOf(prefs.defaultEncoding)
            ) { index ->
                prefs.defaultEncoding = encodings[index]
                refreshEncodingLabel()
            }
        }

        // --- color scheme ---
        val schemeNames = resources.getStringArray(R.array.scheme_names)
        // Names and values are parallel arrays: the index picked from the displayed names is used
        // to read the value that is stored.
        val schemeValues = resources.getStringArray(R.array.scheme_values)
        refreshSchemeLabel()
        btnScheme.setOnClickListener {
            showPicker(
                title = getString(R.string.settings_color_scheme),
                items = schemeNames.toList(),
                selectedIndex = schemeValues.indexOf(prefs.colorScheme)
            ) { index ->
                prefs.colorScheme = schemeValues[index]
                refreshSchemeLabel()
                // Only a scheme change repaints the screen; font and button color picks update
                // just their labels here.
                applyStyle(root)
            }
        }

        // --- font color ---
        val fontColorNames = resources.getStringArray(R.array.font_color_names)
        val fontColorValues = resources.getStringArray(R.array.font_color_values)
        refreshFontColorLabel()
        btnFontColor.setOnClickListener {
            showPicker(
                title = getString(R.string.settings_font_color),
                items = fontColorNames.toList(),
                selectedIndex = fontColorValues.indexOf(prefs.fontColor)
            ) { index ->
                prefs.fontColor = fontColorValues[index]
                refreshFontColorLabel()
            }
        }

        // --- button color ---
        val buttonColorNames = resources.getStringArray(R.array.button_color_names)
        val buttonColorValues = resources.getStringArray(R.array.button_color_values)
        refreshButtonColorLabel()
        btnButtonColor.setOnClickListener {
            showPicker(
                title = getString(R.string.settings_button_color),
                items = buttonColorNames.toList(),
                selectedIndex = buttonColorValues.indexOf(prefs.buttonColor)
            ) { index ->
                prefs.buttonColor = buttonColorValues[index]
                refreshButtonColorLabel()
            }
        }

        // --- vibration ---
        cbVibration.isChecked = prefs.vibrationEnabled
        // The checked state is set before the listener is attached, so filling in the stored value
        // does not write it back.
        cbVibration.setOnCheckedChangeListener { _, checked -> prefs.vibrationEnabled = checked }

        // --- sounds ---
        cbSounds.isChecked = prefs.soundsEnabled
        cbSounds.setOnCheckedChangeListener { _, checked -> prefs.soundsEnabled = checked }

        // --- actions menu settings ---
        findViewById<Button>(R.id.btnActionsMenuSettings).setOnClickListener {
            startActivity(Intent(this, ActionsMenuSettingsActivity::class.java))
        }

        // --- multiple windows ---
        val cbMulti = findViewById<CheckBox>(R.id.cbMultiWindow)
        val rgCount = findViewById<RadioGroup>(R.id.rgWindowCount)
        val rbTwo = findViewById<RadioButton>(R.id.rbTwoWindows)
        val rbThree = findViewById<RadioButton>(R.id.rbThreeWindows)

        cbMulti.isChecked = prefs.multiWindowEnabled
        // The window-count choice is shown only while multi-window is enabled, and it is hidden
        // again when the box is unchecked.
        rgCount.visibility = if (prefs.multiWindowEnabled) View.VISIBLE else View.GONE
        // A stored count of 3 or more selects three windows; anything else, including 0 or 1,
        // selects two. This runs before the group listener exists, so it saves nothing.
        if (prefs.windowCount >= 3) rbThree.isChecked = true else rbTwo.isChecked = true

        cbMulti.setOnCheckedChangeListener { _, checked ->
            prefs.multiWindowEnabled = checked
            rgCount.visibility = if (checked) View.VISIBLE else View.GONE
        }
        // Any checked id other than the three-window button is saved as 2.
        rgCount.setOnCheckedChangeListener { _, checkedId ->
            prefs.windowCount = if (checkedId == R.id.rbThreeWindows) 3 else 2
        }

        // --- gestures ---
        findViewById<Button>(R.id.btnGestures).setOnClickListener {
            startActivity(Intent(this, GesturesSettingsActivity::class.java))
        }

        // --- automatic update checks ---
        val cbAutoUpdate = findViewById<CheckBox>(R.id.cbAutoCheckUpdate)
        cbAutoUpdate.isChecked = prefs.autoCheckUpdates
        cbAutoUpdate.setOnCheckedChangeListener { _, checked -> prefs.autoCheckUpdates = checked }

        // --- symbol announcement while typing ---
        val cbSymbol = findViewById<CheckBox>(R.id.cbSymbolAnnouncement)
        cbSymbol.isChecked = prefs.symbolAnnouncementEnabled
        cbSymbol.setOnCheckedChangeListener { _, checked ->
            prefs.symbolAnnouncementEnabled = checked
        }
        findViewById<Button>(R.id.btnEditSymbols).setOnClickListener {
            startActivity(Intent(this, SymbolAnnouncementsActivity::class.java))
        }

        // --- create a log file in Downloads ---
        findViewById<Button>(R.id.btnCreateLog).setOnClickListener {
            createLogFile()
        }
    }

    private fun showPicker(
        title: String,
        items: List<String>,
        selectedIndex: Int,
        onPick: (Int) -> Unit
    ) {
        // Tapping an item reports its index to onPick and closes the dialog. Cancel closes it
        // without calling onPick, so the preference is left as it was.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(items.toTypedArray(), selectedIndex.coerceAtLeast(0)) { dialog, which ->
                onPick(which)
                // Dismissal comes after onPick, so the preference and label are already updated
                // when the dialog closes.
                dialog.dismiss()
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    fun refreshEncodingLabel() {
        btnEncoding.text = getString(R.string.setting_row_encoding, prefs.defaultEncoding)
    }

    /**
     * Only the exact value "black" is labelled as the black scheme; any other stored value,
     * including an unknown one, is shown as white.
     */
    fun refreshSchemeLabel() {
        val name = getString(
            if (prefs.colorScheme == "black") R.string.scheme_black else R.string.scheme_white
        )
        btnScheme.text = getString(R.string.setting_row_scheme, name)
    }

    fun refreshFontColorLabel() {
        // colorDisplayName maps the six known color values to localised names; any other value
        // appears as stored, e.g. "purple" stays "purple".
        btnFontColor.text = getString(
            R.string.setting_row_font_color, colorDisplayName(prefs.fontColor)
        )
    }

    fun refreshButtonColorLabel() {
        btnButtonColor.text = getString(
            R.string.setting_row_button_color, colorDisplayName(prefs.buttonColor)
        )
    }

    /** Localised display name for a stored color value; unknown values are shown as stored. */
    private fun colorDisplayName(value: String): String = when (value) {
        "yellow" -> getString(R.string.color_yellow)
        "red" -> getString(R.string.color_red)
        "blue" -> getString(R.string.color_blue)
        "black" -> getString(R.string.color_black)
        "green" -> getString(R.string.color_green)
        "white" -> getString(R.string.color_white)
        else -> value
    }

    /** Writes the current log snapshot to a text file in Downloads. */
    private fun createLogFile() {
        // An empty or whitespace-only snapshot only shows a message, and no file is written.
        val text = Logger.snapshot()
        if (text.isBlank()) {
            Toast.makeText(
                this, getString(R.string.msg_log_empty), Toast.LENGTH_LONG
            ).show()
            return
        }
        // The timestamp runs from four-digit year down to seconds, so the file names sort in the
        // order they were created.
        val name = "notepad_log_${DateFormat.format("yyyyMMdd_HHmmss", System.currentTimeMillis())}.txt"
        // A null result is treated as failure; otherwise the pair's second element is inserted
        // into the success message as the saved location.
        val location = DownloadsHelper.writeToDownloads(this, name, text, "text/plain", Charsets.UTF_8)
        if (location == null) {
            Toast.makeText(
                this, getString(R.string.msg_log_failed), Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(
                this, getString(R.string.msg_log_created, location.second), Toast.LENGTH_LONG
            ).show()
        }
    }

    /** Adapt the screen's background to the chosen color scheme. */
    fun applyStyle(root: ScrollView) {
        // Uses the same "black" test as refreshSchemeLabel, so the background always agrees with
        // the scheme label.
        val bg = if (prefs.colorScheme == "black") Color.BLACK else Color.WHITE
        root.setBackgroundColor(bg)
    }
}
