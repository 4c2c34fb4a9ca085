package com.selrelin.notepad

// ─── Модель ─────────────────────────────────────────────────────────────────

data class RecentEntry(
    val id: String,
    val uri: String?,           // null если ещё не сохранён
    val name: String,
    val encoding: String,
    val timestamp: Long,
    val hasSnapshot: Boolean    // есть ли файл-снимок контента
)
