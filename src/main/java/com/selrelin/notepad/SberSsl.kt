/*
 * Builds a TLS socket factory whose trust store holds only the CA certificates read from the app's
 * assets certs folder. Each certificate is parsed as X.509 into an empty in-memory key store. That
 * store then seeds a trust manager factory and an SSLContext. Any failure other than a missing
 * file yields null, so callers must handle a null factory.
 */
package com.selrelin.notepad

import android.content.Context

import java.io.FileNotFoundException
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * Готовит SSLSocketFactory, доверяющий сертификатам из assets/certs/.
 * Если ни один сертификат не загрузился или произошла ошибка, [createSocketFactory] возвращает null.
 */
object SberSsl {

    /**
     * Each file's position in this list becomes part of its key store alias, so reordering the
     * list changes the aliases but not the set of trusted certificates.
     */
    private val CERT_FILES = listOf(
        "russian_trusted_root_ca.pem",
        "russian_trusted_sub_ca.pem"
    )

    /** Возвращает готовый SSLSocketFactory с добавленными сертификатами или null, если их нет. */
    fun createSocketFactory(context: Context): SSLSocketFactory? {
        return try {
            val certificateFactory = CertificateFactory.getInstance("X.509")
            // load(null, null) initialises an empty key store, and setCertificateEntry needs an
            // initialised store.
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }

            var anyCertLoaded = false
            // A missing file is skipped and the loop goes on. A malformed file throws out to the
            // outer catch, which discards the whole factory even if other files loaded.
            CERT_FILES.forEachIndexed { index, fileName ->
                try {
                    context.assets.open("$CERTS_DIR/$fileName").use { input ->
                        val cert = certificateFactory.generateCertificate(input)
                        keyStore.setCertificateEntry("sber_ca_$index", cert)
                        anyCertLoaded = true
                    }
                } catch (e: FileNotFoundException) {
                    // Отсутствующий файл пропускается
                }
            }

            // Returns null when none of the listed files exist, so no factory is built with an
            // empty trust store.
            if (!anyCertLoaded) return null

            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(keyStore)

            val sslContext = SSLContext.getInstance("TLS").apply {
                // Passing null key managers means the factory presents no client certificate.
                init(null, tmf.trustManagers, SecureRandom())
            }
            sslContext.socketFactory
        } catch (e: Exception) {
            null
        }
    }

    private const val CERTS_DIR = "certs"
}
