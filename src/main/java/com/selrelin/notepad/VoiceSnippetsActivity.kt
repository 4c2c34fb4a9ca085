/*
 * Lists labeled voice snippets and lets the user add, edit or delete them through a single dialog.
 * onCreate wires the back, add and list-click handlers, then calls refresh. refresh reloads the
 * snippets from the manager and rebuilds the adapter, keeping the snippets field in row order so a
 * clicked position indexes it. Labels must not be empty, but values may be blank and are stored
 * untrimmed.
 */
package com.selrelin.notepad

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.util.UUID

class VoiceSnippetsActivity : AppCompatActivity() {

    private lateinit var manager: VoiceSnippetsManager
    private lateinit var listView: ListView
    /**
     * Kept in the same order as the adapter rows and replaced as a whole on each refresh.
     */
    private var snippets: List<VoiceSnippet> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = VoiceSnippetsManager(this)
        setContentView(R.layout.activity_voice_snippets)

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        listView = findViewById(R.id.listSnippets)
        findViewById<Button>(R.id.btnAddSnippet).setOnClickListener {
            showEditDialog(null)
        }
        listView.setOnItemClickListener { _, _, pos, _ ->
            showEditDialog(snippets[pos])
        }

        refresh()
    }

    private fun refresh() {
        snippets = manager.loadAll()
        // A blank value is shown as a placeholder string, so such a row does not end with a bare
        // dash.
        listView.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            snippets.map { s ->
                val shownValue = if (s.value.isBlank()) getString(R.string.snippet_value_empty) else s.value
                "${s.label} — $shownValue"
            }
        )
    }

    /**
     * Passing null opens add mode; an existing snippet prefills the fields and also gets a delete
     * button.
     */
    private fun showEditDialog(existing: VoiceSnippet?) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_snippet, null)
        val etLabel = view.findViewById<TextInputEditText>(R.id.etSnippetLabel)
        val etValue = view.findViewById<TextInputEditText>(R.id.etSnippetValue)
        etLabel.setText(existing?.label ?: "")
        etValue.setText(existing?.value ?: "")

        val builder = AlertDialog.Builder(this)
            .setTitle(
                if (existing == null) R.string.btn_add_snippet
                else R.string.snippet_edit_title
            )
            .setView(view)
            .setPositiveButton(R.string.btn_save) { _, _ ->
                val label = etLabel.text?.toString()?.trim().orEmpty()
                // The value is not trimmed, so spaces and an empty value are saved exactly as
                // typed.
                val value = etValue.text?.toString().orEmpty()
                // An empty label skips saving with no message, and the dialog still closes.
                if (label.isNotEmpty()) {
                    // Editing keeps the existing id; a new snippet gets a fresh UUID.
                    manager.addOrUpdate(
                        VoiceSnippet(
                            id = existing?.id ?: UUID.randomUUID().toString(),
                            label = label,
                            value = value
                        )
                    )
                    refresh()
                }
            }
            .setNegativeButton(R.string.btn_cancel, null)

        // Delete is offered only for an existing snippet; it removes the snippet by id and then
        // reloads the list.
        existing?.let { s ->
            builder.setNeutralButton(R.string.btn_delete_forever) { _, _ ->
                manager.delete(s.id)
                refresh()
            }
        }
        builder.show()
    }
}
