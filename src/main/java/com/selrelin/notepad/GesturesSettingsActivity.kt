/*
 * Shows one button per swipe direction (right, left, up, down), each labeled with the action
 * currently stored for that direction. Tapping a button opens a single-choice dialog over the
 * action ids in PrefsManager.GESTURE_ACTIONS. setupRow is shared by all four rows; a getter/setter
 * lambda pair binds each row to its own preference field. Picking an item saves it at once and
 * relabels the button, while Cancel changes nothing.
 */
package com.selrelin.notepad

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class GesturesSettingsActivity : AppCompatActivity() {

    private lateinit var prefs: PrefsManager

    // Список идентификаторов действий в порядке отображения.
    private val actionIds = PrefsManager.GESTURE_ACTIONS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned before any setupRow call, because setupRow reads the stored value
        // immediately to build the button text.
        prefs = PrefsManager(this)
        setContentView(R.layout.activity_gestures_settings)

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        // Вправо
        val btnRight = findViewById<Button>(R.id.btnGestureRight)
        setupRow(btnRight, R.string.gesture_row_right,
            get = { prefs.gestureRightAction },
            set = { prefs.gestureRightAction = it }
        )

        // Влево
        val btnLeft = findViewById<Button>(R.id.btnGestureLeft)
        setupRow(btnLeft, R.string.gesture_row_left,
            get = { prefs.gestureLeftAction },
            set = { prefs.gestureLeftAction = it }
        )

        // Вверх
        val btnUp = findViewById<Button>(R.id.btnGestureUp)
        setupRow(btnUp, R.string.gesture_row_up,
            get = { prefs.gestureUpAction },
            set = { prefs.gestureUpAction = it }
        )

        // Вниз
        val btnDown = findViewById<Button>(R.id.btnGestureDown)
        setupRow(btnDown, R.string.gesture_row_down,
            get = { prefs.gestureDownAction },
            set = { prefs.gestureDownAction = it }
        )
    }

    /**
     * Настраивает одну строку настройки жеста.
     * [rowLabelRes] — строковый ресурс с плейсхолдером %s для текущего действия.
     */
    private fun setupRow(
        btn: Button,
        rowLabelRes: Int,
        get: () -> String,
        set: (String) -> Unit
    ) {
        refreshRowText(btn, rowLabelRes, get)
        btn.setOnClickListener {
            val labels = actionIds.map { actionLabel(it) }.toTypedArray()
            // A stored id that is missing from actionIds gives indexOf = -1, which
            // coerceAtLeast(0) turns into 0, so the first entry is preselected.
            AlertDialog.Builder(this)
                .setTitle(btn.text)
                .setSingleChoiceItems(labels, actionIds.indexOf(get()).coerceAtLeast(0)) { d, which ->
                    set(actionIds[which])
                    // Saving alone would not update the button, so its text is rebuilt from the
                    // new value; dismissing on tap makes one click commit the choice.
                    refreshRowText(btn, rowLabelRes, get)
                    d.dismiss()
                }
                .setNegativeButton(R.string.btn_cancel, null)
                .show()
        }
    }

    private fun refreshRowText(btn: Button, labelRes: Int, get: () -> String) {
        // Fills the row string's %s with the action label, so a stored "voice" becomes the row
        // text with the voice action's label.
        btn.text = getString(labelRes, actionLabel(get()))
    }

    /**
     * Unrecognised ids fall through to the raw id, so the dialog list and button text still show
     * something.
     */
    private fun actionLabel(id: String): String = when (id) {
        "none"         -> getString(R.string.gesture_action_none)
        "actions_menu" -> getString(R.string.gesture_action_actions_menu)
        "next_tab"     -> getString(R.string.gesture_action_next_tab)
        "prev_tab"     -> getString(R.string.gesture_action_prev_tab)
        "voice"        -> getString(R.string.gesture_action_voice)
        else -> id
    }
}
