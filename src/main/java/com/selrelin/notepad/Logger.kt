/*
 * Keeps a timestamped log in memory under a lock, capped at the most recent MAX_CHARS characters,
 * which snapshot returns as one string.
 */
package com.selrelin.notepad

import android.text.format.DateFormat

// Simple in-memory diagnostic logger for quick debugging in-app.
object Logger {
    private val buffer = StringBuilder()
    private const val MAX_CHARS = 500_000

    @Synchronized
    fun log(tag: String, message: String) {
        val ts = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())
        buffer.append("[").append(ts).append("] ").append(tag).append(": ").append(message).append("\n")
        if (buffer.length > MAX_CHARS) {
            // Drops the oldest characters, which can cut the first remaining line partway.
            buffer.delete(0, buffer.length - MAX_CHARS)
        }
    }

    @Synchronized
    fun snapshot(): String = buffer.toString()
}
