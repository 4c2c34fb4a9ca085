package com.selrelin.notepad

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Минимальный клиент GigaChat API.
 *
 * Алгоритм:
 *   1. POST на ngw.devices.sberbank.ru:9443/api/v2/oauth
 *      с заголовком Authorization: Basic <auth key> и телом `scope=GIGACHAT_API_PERS`
 *      → получаем access_token (JSON-поле "access_token").
 *   2. POST на gigachat.devices.sberbank.ru/api/v1/chat/completions
 *      с Authorization: Bearer <access_token>, телом {model, messages:[system, user], temperature}.
 *   3. Извлекаем choices[0].message.content из JSON-ответа.
 *
 * Используется HttpURLConnection. Сетевые вызовы выполняются в фоновом потоке;
 * результат возвращается в callback на том же фоновом потоке.
 *
 * Клиент не хранит access_token между вызовами — получаем свежий каждый раз.
 */
object GigaChatClient {

    private const val TAG = "GigaChatClient"
    private const val OAUTH_URL = "https://ngw.devices.sberbank.ru:9443/api/v2/oauth"
    private const val CHAT_URL = "https://gigachat.devices.sberbank.ru/api/v1/chat/completions"

    /**
     * Стилизует [userText] с помощью [systemPrompt] через GigaChat.
     * Результат передаётся в [callback] внутри фонового потока. null — любая ошибка
     * (см. логи в Logger по тегу "GigaChatClient").
     */
    fun stylize(
        context: Context,
        authKey: String,
        systemPrompt: String,
        userText: String,
        callback: (String?) -> Unit
    ) {
        // Each call starts a new thread. The callback runs on that thread, not the main thread, so
        // a caller touching views must switch threads itself. Every path calls the callback
        // exactly once.
        Thread {
            try {
                // A token is fetched fresh on every call, so each stylization costs two HTTP round
                // trips.
                val token = fetchAccessToken(context, authKey)
                if (token == null) {
                    Logger.log(TAG, "Не удалось получить access-токен — стилизация отменена")
                    callback(null)
                    return@Thread
                }
                val result = chatComplete(context, token, systemPrompt, userText)
                if (result == null) {
                    Logger.log(TAG, "chatComplete вернул null")
                }
                callback(result)
            } catch (e: Exception) {
                // Any exception, including a network failure or malformed JSON, ends as null
                // instead of escaping the thread.
                Logger.log(TAG, "Исключение: ${e.javaClass.simpleName}: ${e.message}")
                callback(null)
            }
        }.start()
    }

    /**
     * Читает тело ошибочного HTTP-ответа (если оно есть) — `connection.inputStream` падает
     * на кодах ≥400. Возвращает тело или пометку об отсутствии.
     */
    private fun readErrorBody(conn: HttpURLConnection): String {
        return try {
            // errorStream is null when the server sent no body.
            val stream = conn.errorStream ?: return "(нет тела ошибки)"
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        } catch (e: Exception) {
            "(не удалось прочитать тело ошибки: ${e.message})"
        }
    }

    /**
     * POST на OAuth-endpoint. Возвращает access_token или null при ошибке.
     */
    private fun fetchAccessToken(context: Context, authKey: String): String? {
        val conn = URL(OAUTH_URL).openConnection() as HttpURLConnection
        applySslIfHttps(context, conn)
        // Timeouts are in milliseconds and apply to connecting and to reading separately, so one
        // request can take longer than 20 s overall.
        conn.connectTimeout = 20_000
        conn.readTimeout = 20_000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.setRequestProperty("Accept", "application/json")
        // RqUID — случайный UUID на каждый вызов.
        conn.setRequestProperty("RqUID", UUID.randomUUID().toString())
        // authKey is sent unchanged after "Basic", so it must already be the encoded credential.
        conn.setRequestProperty("Authorization", "Basic $authKey")

        // Opening outputStream connects, so the socket factory, timeouts and headers must all be
        // set above this point.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
            writer.write("scope=GIGACHAT_API_PERS")
        }

        // responseCode blocks until the status line arrives. Any code other than 200, including
        // other 2xx codes, counts as failure.
        val code = conn.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            Logger.log(TAG, "OAuth: ошибка HTTP $code, ответ: ${readErrorBody(conn)}")
            return null
        }
        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val json = JSONObject(body)
        // optString yields an empty string for a missing key; takeIf turns a blank value into
        // null.
        val token = json.optString("access_token").takeIf { it.isNotBlank() }
        if (token != null) {
            Logger.log(TAG, "OAuth: токен получен")
        } else {
            Logger.log(TAG, "OAuth: HTTP 200, но access_token отсутствует в ответе: $body")
        }
        return token
    }

    /**
     * POST на chat/completions. Возвращает content первого choice или null при ошибке.
     */
    private fun chatComplete(
        context: Context,
        accessToken: String,
        systemPrompt: String,
        userText: String
    ): String? {
        val conn = URL(CHAT_URL).openConnection() as HttpURLConnection
        applySslIfHttps(context, conn)
        conn.connectTimeout = 20_000
        conn.readTimeout = 20_000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $accessToken")

        val messages = JSONArray().apply {
            put(JSONObject().put("role", "system").put("content", systemPrompt))
            put(JSONObject().put("role", "user").put("content", userText))
        }
        val requestBody = JSONObject()
            .put("model", "GigaChat")
            .put("messages", messages)
            .put("temperature", 0.3)

        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(requestBody.toString())
        }

        val code = conn.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            Logger.log(TAG, "chatCompletions: ошибка HTTP $code, ответ: ${readErrorBody(conn)}")
            return null
        }
        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val json = JSONObject(body)
        val choices = json.optJSONArray("choices") ?: run {
            Logger.log(TAG, "chatCompletions: HTTP 200, но нет поля choices: $body")
            return null
        }
        if (choices.length() == 0) return null
        // A missing message gives null. A message without content gives an empty string, which is
        // logged as empty but still returned.
        val result = choices.getJSONObject(0)
            .optJSONObject("message")
            ?.optString("content")
        if (!result.isNullOrBlank()) {
            Logger.log(TAG, "chatCompletions: успех")
        } else {
            Logger.log(TAG, "chatCompletions: пустой content: $body")
        }
        return result
    }

    /** Для HttpsURLConnection подставляет SSLSocketFactory из SberSsl, если он создан. */
    private fun applySslIfHttps(context: Context, conn: HttpURLConnection) {
        // Plain HTTP connections are left untouched, and a null factory keeps the platform
        // default.
        if (conn is HttpsURLConnection) {
            val factory = SberSsl.createSocketFactory(context)
            if (factory != null) {
                conn.sslSocketFactory = factory
            }
        }
    }
}
