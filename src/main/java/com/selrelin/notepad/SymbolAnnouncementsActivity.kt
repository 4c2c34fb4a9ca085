/*
 * Lists symbol entries with their descriptions and lets the user add, edit or delete them through
 * a single dialog. onCreate builds the manager, wires the back, add and list-click handlers, then
 * calls refresh. refresh reloads the entries from the manager and rebuilds the adapter, so the
 * entries field always matches the rows on screen. Each dialog action that changes the manager
 * calls refresh afterwards.
 */
package com.selrelin.notepad

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.util.UUID

class SymbolAnnouncementsActivity : AppCompatActivity() {

    private lateinit var manager: SymbolAnnouncementManager
    private lateinit var listView: ListView
    /**
     * Kept in the same order as the adapter rows, so a click position maps straight to its entry;
     * replaced as a whole on each refresh.
     */
    private var entries: List<SymbolEntry> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = SymbolAnnouncementManager(this)
        setContentView(R.layout.activity_symbol_announcements)

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        listView = findViewById(R.id.listSymbols)
        findViewById<Button>(R.id.btnAddSymbol).setOnClickListener {
            showEditDialog(null)
        }
        // pos indexes entries, which holds only because refresh sets entries and the adapter
        // together.
        listView.setOnItemClickListener { _, _, pos, _ ->
            showEditDialog(entries[pos])
        }

        refresh()
    }

    private fun refresh() {
        entries = manager.loadAll()
        // Each row joins symbol and description with a dash; for example symbol "*" and
        // description "star" shows as "* — star".
        listView.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            entries.map { "${it.symbol} — ${it.description}" }
        )
    }

    /**
     * Passing null opens the dialog in add mode; passing an entry prefills the fields and also
     * offers a delete button.
     */
    private fun showEditDialog(existing: SymbolEntry?) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_symbol, null)
        val etSymbol = view.findViewById<TextInputEditText>(R.id.etSymbolChar)
        val etDescription = view.findViewById<TextInputEditText>(R.id.etSymbolDescription)
        etSymbol.setText(existing?.symbol ?: "")
        etDescription.setText(existing?.description ?: "")

        val builder = AlertDialog.Builder(this)
            .setTitle(
                if (existing == null) R.string.btn_add_symbol
                else R.string.symbol_edit_title
            )
            .setView(view)
            .setPositiveButton(R.string.btn_save) { _, _ ->
                val s = etSymbol.text?.toString()?.trim().orEmpty()
                // Both fields are trimmed, so input made only of spaces counts as empty.
                val d = etDescription.text?.toString()?.trim().orEmpty()
                // On missing input the toast is shown and the listener returns without saving; the
                // dialog still closes, since AlertDialog dismisses on any button click.
                if (s.isEmpty() || d.isEmpty()) {
                    Toast.makeText(
                        this,
                        R.string.msg_symbol_fields_required,
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setPositiveButton
                }
                // Editing keeps the existing id; a new entry gets a fresh UUID.
                manager.addOrUpdate(
                    SymbolEntry(
                        id = existing?.id ?: UUID.randomUUID().toString(),
                        symbol = s,
                        description = d
                    )
                )
                refresh()
            }
            .setNegativeButton(R.string.btn_cancel, null)

        // The delete button is added only in edit mode, because only then is there an id to
        // remove.
        existing?.let { entry ->
            builder.setNeutralButton(R.string.btn_delete_forever) { _, _ ->
                manager.delete(entry.id)
                refresh()
            }
        }
        builder.show()
    }
}
