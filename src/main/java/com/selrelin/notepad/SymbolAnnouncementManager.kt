/*
 * Keeps a user-editable table of symbols and their spoken descriptions, stored as one JSON array
 * string under a single key in private SharedPreferences. Every operation reads the whole list
 * through loadAll, and every change writes the whole list back through saveAll, so nothing is
 * cached and each call sees the latest saved state. The built-in default list is used until
 * something is saved, and also when the stored text can't be parsed. The first add, update or
 * delete therefore saves the defaults together with the change.
 */
package com.selrelin.notepad

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Управляет списком символов и их описаний для проговаривания. Список хранится в
 * SharedPreferences в виде JSON.
 */
class SymbolAnnouncementManager(context: Context) {

    /**
     * The application context is used so that the manager does not hold on to the Context it was
     * given.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("symbol_announcements", Context.MODE_PRIVATE)

    /** Возвращает список символов из настроек или дефолтный набор, если он ещё не сохранялся или не читается. */
    fun loadAll(): List<SymbolEntry> {
        // A null value means the list has never been saved, so the defaults are returned.
        val json = prefs.getString(KEY_LIST, null) ?: return defaultEntries()
        return try {
            // A missing "id" or "symbol", or malformed JSON, throws and makes the method return
            // the full defaults, dropping every stored entry. A missing "description" becomes an
            // empty string instead.
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                SymbolEntry(
                    id = o.getString("id"),
                    symbol = o.getString("symbol"),
                    description = o.optString("description", "")
                )
            }
        } catch (e: Exception) {
            defaultEntries()
        }
    }

    /** Сохраняет полный список символов, перезаписывая сохранённое состояние. */
    fun saveAll(entries: List<SymbolEntry>) {
        val array = JSONArray()
        for (e in entries) {
            array.put(JSONObject().apply {
                put("id", e.id)
                put("symbol", e.symbol)
                put("description", e.description)
            })
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next loadAll already sees this list.
        prefs.edit().putString(KEY_LIST, array.toString()).apply()
    }

    /** Добавляет новый символ или обновляет существующий (по id). */
    fun addOrUpdate(entry: SymbolEntry) {
        val list = loadAll().toMutableList()
        // An entry whose id already exists is replaced at its current position, which keeps the
        // order. A new id is appended at the end.
        val idx = list.indexOfFirst { it.id == entry.id }
        if (idx >= 0) list[idx] = entry else list.add(entry)
        saveAll(list)
    }

    /** Удаляет символ по id. */
    fun delete(id: String) {
        val list = loadAll().toMutableList()
        // Removes every entry with that id. An unknown id still rewrites the list, which saves the
        // defaults if nothing was stored before.
        list.removeAll { it.id == id }
        saveAll(list)
    }

    /** Возвращает описание первого совпавшего символа или null, если такого символа в списке нет. */
    fun describe(symbol: String): String? {
        // Matches on exact string equality. When two entries share a symbol, the earlier one wins.
        // An entry with no description returns an empty string, not null.
        return loadAll().firstOrNull { it.symbol == symbol }?.description
    }

    /**
     * A new list is built on each call, so changes made by callers never reach the defaults.
     */
    private fun defaultEntries(): List<SymbolEntry> = listOf(
        SymbolEntry(symbol = "¥", description = "знак иены"),
        SymbolEntry(symbol = "€", description = "знак евро"),
        SymbolEntry(symbol = "£", description = "знак фунта стерлингов"),
        SymbolEntry(symbol = "₽", description = "знак рубля"),
        SymbolEntry(symbol = "₩", description = "знак воны"),
        SymbolEntry(symbol = "π", description = "число пи"),
        SymbolEntry(symbol = "∞", description = "бесконечность"),
        SymbolEntry(symbol = "√", description = "квадратный корень"),
        SymbolEntry(symbol = "±", description = "плюс минус"),
        SymbolEntry(symbol = "≈", description = "приблизительно равно"),
        SymbolEntry(symbol = "≠", description = "не равно"),
        SymbolEntry(symbol = "≤", description = "меньше или равно"),
        SymbolEntry(symbol = "≥", description = "больше или равно"),
        SymbolEntry(symbol = "°", description = "знак градуса"),
        SymbolEntry(symbol = "Σ", description = "сумма"),
        SymbolEntry(symbol = "Δ", description = "дельта"),
        SymbolEntry(symbol = "÷", description = "разделить"),
        SymbolEntry(symbol = "×", description = "умножить"),
        SymbolEntry(symbol = "©", description = "знак копирайта"),
        SymbolEntry(symbol = "®", description = "знак зарегистрированной торговой марки"),
        SymbolEntry(symbol = "™", description = "знак товарного знака"),
        SymbolEntry(symbol = "№", description = "знак номера"),
        SymbolEntry(symbol = "§", description = "знак параграфа"),
        SymbolEntry(symbol = "¶", description = "знак абзаца"),
        SymbolEntry(symbol = "‰", description = "промилле"),
        SymbolEntry(symbol = "•", description = "маркер списка"),
        SymbolEntry(symbol = "…", description = "многоточие"),
        SymbolEntry(symbol = "«", description = "открывающая кавычка ёлочка"),
        SymbolEntry(symbol = "»", description = "закрывающая кавычка ёлочка")
    )

    companion object {
        private const val KEY_LIST = "symbols_list"
    }
}
