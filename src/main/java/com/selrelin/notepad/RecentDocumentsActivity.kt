/*
 * Shows the recent-document entries from RecentDocsManager, newest first, and lets the user pick
 * one or delete it for good. A tap returns the chosen entry's id to the caller as an activity
 * result and closes the screen. A long press asks for confirmation, then removes the file, its
 * snapshot and its list entry. The entries field mirrors the adapter's rows, so refresh must run
 * again after every change to keep row positions aligned.
 */
package com.selrelin.notepad

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Экран последних документов. Показывает сохранённые записи; долгое нажатие открывает
 * диалог полного удаления файла.
 */
class RecentDocumentsActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ENTRY_ID = "extra_entry_id"
    }

    private lateinit var manager: RecentDocsManager
    private lateinit var listView: ListView
    private lateinit var tvEmpty: TextView
    private var entries: List<RecentEntry> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = RecentDocsManager(this)
        setContentView(R.layout.activity_recent)

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        listView = findViewById(R.id.listRecent)
        tvEmpty  = findViewById(R.id.tvEmpty)

        refresh()

        listView.setOnItemClickListener { _, _, position, _ ->
            val entry = entries[position]
            setResult(RESULT_OK, Intent().putExtra(EXTRA_ENTRY_ID, entry.id))
            finish()
        }

        listView.setOnItemLongClickListener { _, _, position, _ ->
            showDeleteDialog(entries[position])
            // Returning true consumes the long press, so the click listener does not also fire and
            // close the screen.
            true
        }
    }

    private fun refresh() {
        entries = manager.loadAll()
        // With no entries, the old adapter is left in place but hidden, and the empty-state text
        // is shown instead.
        if (entries.isEmpty()) {
            listView.visibility = View.GONE
            tvEmpty.visibility  = View.VISIBLE
            return
        }
        listView.visibility = View.VISIBLE
        tvEmpty.visibility  = View.GONE

        val labels = entries.map { e ->
            val dateStr = DateFormat.format("dd.MM.yyyy HH:mm", e.timestamp)
            // Entries without a URI exist only as snapshots, so they are marked as unsaved; for
            // example, a name "notes" becomes "notes (не сохранён)" above its date.
            val suffix  = if (e.uri == null) " (не сохранён)" else ""
            "${e.name}$suffix\n$dateStr"
        }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
    }

    private fun showDeleteDialog(entry: RecentEntry) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_confirm_title))
            .setMessage(entry.name)
            .setPositiveButton(R.string.btn_delete_forever) { _, _ ->
                manager.deletePermanently(this, entry)
                Toast.makeText(this, R.string.msg_deleted_forever, Toast.LENGTH_SHORT).show()
                refresh()
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }
}
