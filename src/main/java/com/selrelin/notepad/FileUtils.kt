/*
 * Reads, writes and names documents reached through a ContentResolver Uri. Reading and writing
 * both resolve the encoding through safeCharset, so an unknown name silently becomes UTF-8.
 */
package com.selrelin.notepad

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException
import java.nio.charset.Charset

object FileUtils {

    // --- Чтение файла из Uri с учётом кодировки ---
    @Throws(IOException::class)
    fun readText(resolver: ContentResolver, uri: Uri, encoding: String): String {
        val charset = safeCharset(encoding)
        // A provider that returns no stream yields empty text rather than an error.
        val input = resolver.openInputStream(uri) ?: return ""
        return input.use { it.reader(charset).buffered(16384).use { reader -> reader.readText() } }
    }

    // --- Запись файла в Uri с учётом кодировки ---
    @Throws(IOException::class)
    fun writeText(resolver: ContentResolver, uri: Uri, text: String, encoding: String) {
        val charset = safeCharset(encoding)
        // Mode "wt" truncates the file, so a shorter text leaves no tail of the old content.
        resolver.openOutputStream(uri, "wt")?.use { out ->
            out.writer(charset).buffered(16384).use { it.write(text); it.flush() }
        }
    }

    // --- Безопасное получение Charset ---
    fun safeCharset(name: String): Charset {
        return try {
            // "windows-1251" resolves normally, while an unsupported name such as "utf8x" falls
            // back to UTF-8.
            Charset.forName(name)
        } catch (_: Exception) {
            Charsets.UTF_8
        }
    }

    // --- Имя файла только для отображения (не путь!) ---
    fun displayNameFromUri(resolver: ContentResolver, uri: Uri): String {
        // The last path segment is only a fallback: a DISPLAY_NAME column from the provider
        // overrides it, and a null column value keeps it.
        var name: String? = uri.lastPathSegment ?: "Документ.txt"
        try {
            resolver.query(uri, null, null, null, null)?.use { c ->
                val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIdx >= 0 && c.moveToFirst()) {
                    name = c.getString(nameIdx) ?: name
                }
            }
        } catch (_: Exception) { /* no-op */ }
        return name ?: "Документ.txt"
    }
}
