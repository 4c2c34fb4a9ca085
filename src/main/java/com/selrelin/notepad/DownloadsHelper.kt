/*
 * Writes a text document into the shared Downloads folder and reports where it went.
 * writeToDownloads picks the route by API level: a pending MediaStore Downloads entry on Android
 * 10 and up, or a direct file write below that. Both routes return the Uri with a
 * "Download/<name>" label, and any exception becomes a null result.
 */
package com.selrelin.notepad

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.nio.charset.Charset

object DownloadsHelper {

    /**
     * Пытается сохранить файл в "Загрузки" и возвращает Uri + понятный путь (или null при ошибке).
     * На Android 10+ использует MediaStore.Downloads (без пермишенов).
     * Ниже Android 10 — пишет напрямую в Download (надо WRITE_EXTERNAL_STORAGE).
     */
    fun writeToDownloads(
        context: Context,
        fileName: String,
        content: String,
        mimeType: String,
        charset: Charset
    ): Pair<Uri, String>? {
        return try {
            // Q is API 29, the first level where MediaStore.Downloads exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                writeViaMediaStore(context, fileName, content, mimeType, charset)
            } else {
                writeLegacy(fileName, content, charset)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun writeViaMediaStore(
        context: Context,
        fileName: String,
        content: String,
        mimeType: String,
        charset: Charset
    ): Pair<Uri, String>? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
            // While IS_PENDING is 1, other apps cannot see the entry, so a half-written file stays
            // hidden.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val uri = resolver.insert(collection, values) ?: return null

        resolver.openOutputStream(uri)?.use { out ->
            out.write(content.toByteArray(charset))
        }

        // Cleared first, so the update below only sets IS_PENDING back to 0 and publishes the
        // finished entry.
        values.clear()
        values.put(MediaStore.Downloads.IS_PENDING, 0)
        resolver.update(uri, values, null, null)

        // Человекочитаемый путь
        val path = "Download/$fileName"
        // The label is built from the requested name, not read back from the inserted entry.
        return uri to path
    }

    private fun writeLegacy(
        fileName: String,
        content: String,
        charset: Charset
    ): Pair<Uri, String> {
        val dir: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, fileName)
        // writeText replaces any existing file of the same name.
        file.writeText(content, charset)
        val uri = Uri.fromFile(file)
        val path = "Download/$fileName"
        return uri to path
    }
}
