package com.selrelin.notepad

import android.content.Context
import dev.ffmpegkit.whisper.Whisper
import dev.ffmpegkit.whisper.WhisperConfig
import dev.ffmpegkit.whisper.WhisperModel
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Offline speech recognition via whisper.cpp.
 *
 * Model (ggml-base.bin) is downloaded once from Hugging Face
 * into the app's external files dir (getExternalFilesDir) under a "models" folder,
 * falling back to the internal files dir when external storage is unavailable.
 */
object WhisperOfflineManager {
    private const val TAG = "WhisperOfflineManager"

    private const val MODEL_URL =
        "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-base.bin"
    private const val MODEL_FILE_NAME = "ggml-base.bin"
    private const val MODEL_MIN_VALID_BYTES = 50_000_000L

    const val MODEL_SIZE_LABEL = "~142 МБ"

    private var cachedModel: WhisperModel? = null

    private fun modelDir(context: Context): File {
        val dir = context.getExternalFilesDir("models") ?: context.filesDir
        dir.mkdirs()
        return dir
    }

    fun modelFile(context: Context): File = File(modelDir(context), MODEL_FILE_NAME)

    /**
     * Returns true if the model file exists and is large enough to be a complete download.
     */
    fun isModelDownloaded(context: Context): Boolean {
        val file = modelFile(context)
        return file.exists() && file.length() > MODEL_MIN_VALID_BYTES
    }

    /**
     * Downloads the whisper.cpp model from Hugging Face into the model directory.
     * Runs on Dispatchers.IO. Invokes onProgress(0..100) on the IO thread.
     * @return true on success
     */
    suspend fun downloadModel(context: Context, onProgress: (Int) -> Unit): Boolean =
        withContext(Dispatchers.IO) {
            val target = modelFile(context)
            val tmp = File(target.parentFile, "$MODEL_FILE_NAME.part")

            try {
                val conn = URL(MODEL_URL).openConnection() as HttpURLConnection
                conn.connectTimeout = 20_000
                conn.readTimeout = 20_000
                conn.instanceFollowRedirects = true
                conn.connect()

                if (conn.responseCode != HttpURLConnection.HTTP_OK &&
                    conn.responseCode != HttpURLConnection.HTTP_MOVED_TEMP) {
                    Logger.log(TAG, "Загрузка модели: HTTP ${conn.responseCode}")
                    conn.disconnect()
                    return@withContext false
                }

                val totalBytes = conn.contentLength.toLong()
                var downloaded = 0L
                var lastPct = -1
                conn.inputStream.use { input ->
                    FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(65_536)
                        while (true) {
                            val read = input.read(buf)
                            if (read == -1) break
                            out.write(buf, 0, read)
                            downloaded += read
                            if (totalBytes > 0) {
                                val pct = (downloaded * 100 / totalBytes).toInt()
                                if (pct != lastPct) {
                                    lastPct = pct
                                    onProgress(pct)
                                }
                            }
                        }
                    }
                }

                if (tmp.length() < MODEL_MIN_VALID_BYTES) {
                    Logger.log(TAG, "Загрузка модели: файл получился подозрительно маленьким (${tmp.length()} байт)")
                    tmp.delete()
                    return@withContext false
                }

                target.delete()
                tmp.renameTo(target)
                Logger.log(TAG, "Модель успешно загружена: ${target.length()} байт")
                true
            } catch (e: Exception) {
                Logger.log(TAG, "Ошибка загрузки модели: ${e.javaClass.simpleName}: ${e.message}")
                tmp.delete()
                false
            }
        }

    /**
     * Loads (and caches) the Whisper model.
     * Runs on Dispatchers.IO.
     * @return the loaded model, or null on failure / if the model file is absent.
     */
    private suspend fun getOrLoadModel(context: Context): WhisperModel? =
        withContext(Dispatchers.IO) {
            cachedModel?.let { return@withContext it }
            if (!isModelDownloaded(context)) return@withContext null

            try {
                val model = Whisper.loadModel(context, modelFile(context).absolutePath)
                cachedModel = model
                model
            } catch (e: Exception) {
                Logger.log(TAG, "Ошибка инициализации модели: ${e.javaClass.simpleName}: ${e.message}")
                null
            }
        }

    /**
     * Runs offline recognition on a WAV file.
     * @param wavPath path to the WAV file on disk
     * @param language "ru" for Russian (default), or e.g. "en"
     * @return recognized text, or null on error
     */
    suspend fun transcribe(context: Context, wavPath: String, language: String = "ru"): String? =
        withContext(Dispatchers.IO) {
            val model = getOrLoadModel(context)
            if (model == null) {
                Logger.log(TAG, "Модель не загружена — распознавание невозможно")
                return@withContext null
            }

            try {
                val config = WhisperConfig(language, false, 0, 0, false, 30, null)
                val result = Whisper.transcribe(model, wavPath, config)
                Logger.log(TAG, "Распознавание выполнено, длина текста=${result.text.length}")
                result.text
            } catch (e: Exception) {
                Logger.log(TAG, "Ошибка распознавания: ${e.javaClass.simpleName}: ${e.message}")
                null
            }
        }

    /**
     * Frees the cached native model to release memory.
     */
    fun release() {
        try {
            cachedModel?.let { Whisper.releaseModel(it) }
        } catch (_: Exception) {
        }
        cachedModel = null
    }
}
