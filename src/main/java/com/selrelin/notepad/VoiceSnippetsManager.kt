/*
 * Keeps the user's voice snippets (a spoken label and the text it stands for) as one JSON array
 * string under a single key in private SharedPreferences, read whole and written whole like the
 * symbol table of SymbolAnnouncementManager. The list starts empty.
 */
package com.selrelin.notepad

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Голосовые сниппеты: произнесённая метка заменяется сохранённым текстом.
 */
class VoiceSnippetsManager(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("voice_snippets", Context.MODE_PRIVATE)

    /** Возвращает сохранённые сниппеты; пустой список, если их нет или JSON не читается. */
    fun loadAll(): List<VoiceSnippet> {
        val json = prefs.getString(KEY_LIST, null) ?: return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                VoiceSnippet(id = o.getString("id"), label = o.getString("label"), value = o.optString("value", ""))
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveAll(snippets: List<VoiceSnippet>) {
        val array = JSONArray()
        for (s in snippets) {
            array.put(JSONObject().put("id", s.id).put("label", s.label).put("value", s.value))
        }
        prefs.edit().putString(KEY_LIST, array.toString()).apply()
    }

    /** Добавляет новый сниппет или заменяет существующий с тем же id на его месте. */
    fun addOrUpdate(snippet: VoiceSnippet) {
        val list = loadAll().toMutableList()
        val idx = list.indexOfFirst { it.id == snippet.id }
        if (idx >= 0) list[idx] = snippet else list.add(snippet)
        saveAll(list)
    }

    fun delete(id: String) {
        saveAll(loadAll().filterNot { it.id == id })
    }

    /**
     * The value of the first snippet whose label is the spoken [text], ignoring case, surrounding
     * spaces and final punctuation ("Подпись." matches the label "подпись"); null when none does.
     * An empty value is returned as "", so the label is replaced by nothing.
     */
    fun resolve(text: String): String? {
        val key = normalize(text)
        if (key.isEmpty()) return null
        return loadAll().firstOrNull { normalize(it.label) == key }?.value
    }

    private fun normalize(s: String): String =
        s.trim().trimEnd { it.isWhitespace() || it in FINAL_PUNCTUATION }.lowercase()

    companion object {
        private const val KEY_LIST = "snippets_list"
        private const val FINAL_PUNCTUATION = ".,!?;:…"
    }
}
