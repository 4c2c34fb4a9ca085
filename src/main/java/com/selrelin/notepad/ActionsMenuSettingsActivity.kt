/*
 * Shows every action id from PrefsManager.ALL_ACTIONS as a multiple-choice list and saves the
 * checked ones as the enabled set. List positions map one-to-one onto ALL_ACTIONS indices, so the
 * labels, the initial check state and click handling all rely on that list's order. Each tap reads
 * the stored set afresh, adds or removes one id and writes it back, rather than keeping a copy in
 * the activity.
 */
package com.selrelin.notepad

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Lets the user choose which actions are enabled.
 * Each checked item's id is stored in the enabled actions set.
 */
class ActionsMenuSettingsActivity : AppCompatActivity() {

    private lateinit var prefs: PrefsManager
    private val actionIds = PrefsManager.ALL_ACTIONS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PrefsManager(this)
        setContentView(R.layout.activity_actions_settings)
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        val labels = actionIds.map { labelFor(this, it) }
        val listView = findViewById<ListView>(R.id.listActions)
        listView.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_multiple_choice,
            labels
        )
        val enabled = prefs.getEnabledActions()
        // Restores check marks after the adapter is set. Stored ids that are not in ALL_ACTIONS
        // are never shown, and each click writes them back unchanged.
        actionIds.forEachIndexed { i, id ->
            listView.setItemChecked(i, id in enabled)
        }
        listView.setOnItemClickListener { _, _, position, _ ->
            val current = prefs.getEnabledActions().toMutableSet()
            val id = actionIds[position]
            // When this listener runs, the ListView has already toggled the row, so isItemChecked
            // gives the new state. For example, tapping an unchecked "paste" row adds "paste" to
            // the set.
            if (listView.isItemChecked(position)) current.add(id) else current.remove(id)
            prefs.setEnabledActions(current)
        }
    }

    companion object {
        /**
         * Ids without a matching label fall back to showing the raw id. The editor's actions menu
         * uses the same labels.
         */
        fun labelFor(context: Context, id: String): String = when (id) {
            "convert_encoding" -> context.getString(R.string.btn_convert_encoding)
            "open_last_unsaved" -> context.getString(R.string.btn_open_last_unsaved)
            "select_all_copy" -> context.getString(R.string.btn_select_all_copy)
            "clear_editor" -> context.getString(R.string.btn_clear_editor)
            "paste" -> context.getString(R.string.btn_paste)
            "number_lines" -> context.getString(R.string.btn_number_lines)
            "document_info" -> context.getString(R.string.btn_document_info)
            else -> id
        }
    }
}
