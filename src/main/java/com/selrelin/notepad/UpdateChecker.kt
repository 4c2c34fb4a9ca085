/*
 * Checks a shared public cloud folder for a newer APK of this app and downloads it into the
 * device's Downloads collection. checkForUpdate lists the folder through the public resources API
 * and keeps only APK names whose embedded version is higher than the installed one. It picks the
 * highest of those and returns it as UpdateInfo. downloadUpdate takes that UpdateInfo and streams
 * the file to disk, reporting percent progress. It returns a content Uri and a display path, or
 * null on any failure. Both suspend functions run on Dispatchers.IO, so callers may invoke them
 * from the main thread.
 */
package com.selrelin.notepad

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpdateChecker {

    private const val TAG = "UpdateChecker"

    private const val PUBLIC_FOLDER_URL = "https://disk.example/d/public-folder-key"
    private const val API_URL = "https://cloud-api.yandex.net/v1/disk/public/resources"

    /**
     * Carries what downloadUpdate needs: downloadUrl is the direct file link from the folder
     * listing, and sizeBytes falls back to 0 when the listing gives no size.
     */
    data class UpdateInfo(
        val versionName: String,
        val fileName: String,
        val downloadUrl: String,
        val sizeBytes: Long,
    )

    /**
     * Returns null both when nothing newer exists and when any step throws, so callers cannot tell
     * the two apart. Both cases are only logged.
     */
    suspend fun checkForUpdate(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val current = currentVersionName(context)
            val files = listRemoteFiles()

            // For example, with installed 1.2 and files a-1.3.apk, a-1.10.apk, a-1.1.apk and
            // readme.txt, readme is dropped and 1.1 fails the cmp > 0 filter. 1.10 beats 1.3
            // numerically, so a-1.10.apk is chosen.
            val best = files
                .filter { it.name.endsWith(".apk", ignoreCase = true) }
                .mapNotNull { file ->
                    val version = extractVersion(file.name) ?: return@mapNotNull null
                    Triple(file, version, compareVersions(version, current))
                }
                .filter { (_, _, cmp) -> cmp > 0 }
                .maxWithOrNull { a, b -> compareVersions(a.second, b.second) }

            if (best == null) {
                Logger.log(TAG, "Обновлений не найдено (текущая версия $current, файлов в папке: ${files.size})")
                return@withContext null
            }

            val (file, version, _) = best
            Logger.log(TAG, "Найдено обновление: $version (${file.name})")
            UpdateInfo(version, file.name, file.downloadUrl, file.size)
        } catch (e: Exception) {
            Logger.log(TAG, "Ошибка проверки обновлений: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    /**
     * Falls back to "0" when versionName is null or the lookup fails, so any versioned APK in the
     * folder then counts as newer.
     */
    private fun currentVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
        } catch (_: Exception) { "0" }
    }

    private data class RemoteFile(val name: String, val downloadUrl: String, val size: Long)

    /**
     * Fetches a single page of at most 200 entries and does not request further pages. A non-200
     * status or a missing _embedded.items array yields an empty list rather than an error.
     */
    private fun listRemoteFiles(): List<RemoteFile> {
        val encodedFolderUrl = URLEncoder.encode(PUBLIC_FOLDER_URL, "UTF-8")
        val connection = (URL("$API_URL?public_key=$encodedFolderUrl&limit=200").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 15000; requestMethod = "GET"
        }
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            Logger.log(TAG, "Список папки: HTTP ${connection.responseCode}")
            return emptyList()
        }
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val items = JSONObject(body).optJSONObject("_embedded")?.optJSONArray("items") ?: return emptyList()
        val result = ArrayList<RemoteFile>()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            // Skips directories, and entries lacking a name or download link, since neither can be
            // installed.
            if (item.optString("type") != "file") continue
            val name = item.optString("name")
            val href = item.optString("file")
            val size = item.optLong("size", 0)
            if (name.isBlank() || href.isBlank()) continue
            result.add(RemoteFile(name, href, size))
        }
        return result
    }

    /**
     * Takes the first run of two to four dot-separated numbers. For example, app-1.4.2.apk gives
     * 1.4.2, while v10.apk gives null because a single number without a dot does not match.
     */
    internal fun extractVersion(fileName: String): String? {
        val match = Regex("(\\d+(?:\\.\\d+){1,3})").find(fileName) ?: return null
        return match.value
    }

    /**
     * Any part that is not an integer becomes 0 instead of failing the comparison.
     */
    private fun parseVersionParts(v: String): List<Int> =
        v.split(".").map { it.toIntOrNull() ?: 0 }

    /**
     * Missing trailing parts count as 0, so 1.2 equals 1.2.0. Parts compare as numbers, so 1.10 is
     * greater than 1.9.
     */
    internal fun compareVersions(a: String, b: String): Int {
        val pa = parseVersionParts(a); val pb = parseVersionParts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val va = pa.getOrElse(i) { 0 }; val vb = pb.getOrElse(i) { 0 }
            if (va != vb) return va.compareTo(vb)
        }
        return 0
    }

    /**
     * Follows redirects because the listing's file link may point elsewhere. Returns the Uri to
     * hand to an installer plus a Download/name path for display.
     */
    suspend fun downloadUpdate(context: Context, info: UpdateInfo, onProgress: (Int) -> Unit): Pair<Uri, String>? =
        withContext(Dispatchers.IO) {
            try {
                val conn = (URL(info.downloadUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20000; readTimeout = 20000; instanceFollowRedirects = true; connect()
                }
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    Logger.log(TAG, "Загрузка обновления: HTTP ${conn.responseCode}"); return@withContext null
                }
                val total = conn.contentLength
                val fileName = info.fileName

                return@withContext if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver = context.contentResolver
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                        put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive")
                        // IS_PENDING keeps the entry hidden from other apps until the copy
                        // finishes and the flag is cleared below.
                        put(MediaStore.Downloads.IS_PENDING, 1)
                    }
                    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return@withContext null
                    try {
                        resolver.openOutputStream(uri)?.use { streamCopy(conn, it, total, onProgress) }
                    } catch (e: Exception) {
                        // Removes the half-written entry so a failed download leaves no pending
                        // file behind, then rethrows to the outer catch, which returns null.
                        resolver.delete(uri, null, null); throw e
                    }
                    values.clear(); values.put(MediaStore.Downloads.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                    Logger.log(TAG, "Обновление загружено: $fileName")
                    Pair(uri, "Download/$fileName")
                } else {
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (!dir.exists()) dir.mkdirs()
                    val file = File(dir, fileName)
                    // Rejects names containing path segments that would resolve outside the
                    // Downloads directory.
                    if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                        Logger.log(TAG, "Недопустимое имя файла обновления: $fileName"); return@withContext null
                    }
                    FileOutputStream(file).use { streamCopy(conn, it, total, onProgress) }
                    // The authority must match a FileProvider declared under
                    // packageName.fileprovider, or getUriForFile throws and the outer catch
                    // returns null.
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
                    Logger.log(TAG, "Обновление загружено: $fileName")
                    Pair(uri, "Download/$fileName")
                }
            } catch (e: Exception) {
                Logger.log(TAG, "Ошибка загрузки обновления: ${e.javaClass.simpleName}: ${e.message}"); null
            }
        }

    /**
     * Copies in 64 KiB chunks and calls onProgress only when the whole percent changes. For
     * example, with total 200000 after one chunk, 65536*100/200000 gives 32. If the server sends
     * no length, total is -1 and no progress is reported.
     */
    private fun streamCopy(conn: HttpURLConnection, output: OutputStream, total: Int, onProgress: (Int) -> Unit) {
        conn.inputStream.use { ins ->
            val buf = ByteArray(65536); var copied = 0L; var lastPct = -1; var n: Int
            while (ins.read(buf).also { n = it } != -1) {
                output.write(buf, 0, n); copied += n
                if (total > 0) { val pct = ((copied * 100) / total).toInt(); if (pct != lastPct) { lastPct = pct; onProgress(pct) } }
            }
        }
    }
}
