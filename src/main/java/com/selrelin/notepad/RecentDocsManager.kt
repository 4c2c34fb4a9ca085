package com.selrelin.notepad

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Отвечает за хранение пяти последних открытых/сохранённых документов.
 *
 * Для каждого документа храним:
 *   - внутренний идентификатор (имя файла снимка),
 *   - URI (для сохранённых на диске),
 *   - отображаемое имя и кодировку,
 *   - снимок содержимого (для несохранённых документов).
 *
 * Снимки хранятся в filesDir/recent/, список — в SharedPreferences "recent_docs" по ключу KEY_LIST.
 */
class RecentDocsManager(context: Context) {

    /**
     * The application context is kept so this manager can outlive the screen that created it
     * without holding that screen.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("recent_docs", Context.MODE_PRIVATE)

    private val snapshotDir: File = File(appContext.filesDir, "recent").apply { mkdirs() }

    companion object {
        private const val KEY_LIST      = "recent_list"
        private const val MAX_ENTRIES   = 5
    }

    // ── Загрузка/сохранение списка ──────────────────────────────────────────

    fun loadAll(): List<RecentEntry> {
        // A missing list, or JSON that fails to parse, gives an empty list. One entry without "id"
        // or "name" empties the whole result.
        val raw = prefs.getString(KEY_LIST, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Absent fields fall back to "UTF-8", timestamp 0 and no snapshot.
                RecentEntry(
                    id          = o.getString("id"),
                    uri         = if (o.isNull("uri")) null else o.getString("uri"),
                    name        = o.getString("name"),
                    encoding    = o.optString("encoding", "UTF-8"),
                    timestamp   = o.optLong("timestamp"),
                    hasSnapshot = o.optBoolean("hasSnapshot", false)
                )
            }.sortedByDescending { it.timestamp }
        } catch (e: Exception) { emptyList() }
    }

    private fun saveAll(list: List<RecentEntry>) {
        val arr = JSONArray()
        list.forEach { e ->
            arr.put(JSONObject().apply {
                put("id",          e.id)
                // A null uri drops the key, so on load isNull("uri") reads it back as null.
                put("uri",         e.uri)
                put("name",        e.name)
                put("encoding",    e.encoding)
                put("timestamp",   e.timestamp)
                put("hasSnapshot", e.hasSnapshot)
            })
        }
        prefs.edit().putString(KEY_LIST, arr.toString()).apply()
    }

    // ── Добавление/обновление записи ────────────────────────────────────────

    /**
     * Добавляет (или перемещает в начало) запись. Если документ ещё не сохранён
     * на диске, [content] будет сохранён как снимок.
     */
    fun recordDocument(id: String, uri: Uri?, name: String, encoding: String, content: String?) {
        val list = loadAll().toMutableList()

        // удаляем дубликат
        list.removeAll { it.id == id || (uri != null && it.uri == uri.toString()) }

        // A snapshot is written only for an unsaved document whose content is given. With both
        // null, no file is written or removed.
        val hasSnapshot = when {
            uri == null && content != null -> {
                File(snapshotDir, "$id.txt").writeText(content, Charsets.UTF_8)
                true
            }
            uri != null -> {
                // Документ уже сохранён — снимок больше не нужен
                File(snapshotDir, "$id.txt").delete()
                false
            }
            else -> false
        }

        list.add(0, RecentEntry(
            id          = id,
            uri         = uri?.toString(),
            name        = name,
            encoding    = encoding,
            timestamp   = System.currentTimeMillis(),
            hasSnapshot = hasSnapshot
        ))

        // The new entry has the latest timestamp and normally stays first. With five stored
        // entries the list grows to six, and the oldest one is dropped.
        val sorted = list.sortedByDescending { it.timestamp }
        val kept   = sorted.take(MAX_ENTRIES)
        // Удаляем снимки для записей, которые мы выбрасываем
        sorted.drop(MAX_ENTRIES).forEach { File(snapshotDir, "${it.id}.txt").delete() }
        saveAll(kept)
    }

    // ── Получение содержимого снимка ────────────────────────────────────────

    fun snapshotContent(id: String): String? {
        val f = File(snapshotDir, "$id.txt")
        return if (f.exists()) f.readText(Charsets.UTF_8) else null
    }

    // ── Удаление записи с диска (полное) ────────────────────────────────────

    fun deletePermanently(context: Context, entry: RecentEntry) {
        // Удаляем файл на диске, если есть URI
        entry.uri?.let { uriStr ->
            try {
                // Any failure to delete the file is ignored, so the snapshot and list entry are
                // still removed.
                val docFile = DocumentFile.fromSingleUri(context, Uri.parse(uriStr))
                docFile?.delete()
            } catch (e: Exception) {}
        }
        // Удаляем снимок
        File(snapshotDir, "${entry.id}.txt").delete()
        // Убираем из списка
        val list = loadAll().toMutableList()
        // Removal here matches by id only.
        list.removeAll { it.id == entry.id }
        saveAll(list)
    }
}
