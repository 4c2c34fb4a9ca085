package com.selrelin.notepad

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile

/**
 * Records 16 kHz mono 16-bit PCM from the microphone into a WAV file, the input whisper.cpp
 * expects. [start] begins capture on a background thread; [stopAndFinalize] blocks until the
 * capture has ended and the WAV header holds the final sizes, and may be called from any thread.
 */
class WavAudioRecorder(private val outputFile: File) {

    private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null
    @Volatile private var recording = false

    /** Throws when the microphone can't be opened (no permission, busy or missing device). */
    @SuppressLint("MissingPermission")
    fun start() {
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        val bufferSize = maxOf(minBuffer, SAMPLE_RATE * 2 / 10)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("AudioRecord не инициализирован")
        }
        outputFile.parentFile?.mkdirs()
        val out = RandomAccessFile(outputFile, "rw")
        out.setLength(0)
        out.write(header(0))
        record.startRecording()
        audioRecord = record
        recording = true
        thread = Thread {
            val buf = ByteArray(bufferSize)
            out.use {
                while (recording) {
                    val n = record.read(buf, 0, buf.size)
                    if (n > 0) it.write(buf, 0, n) else if (n < 0) break
                }
                val dataSize = (it.length() - HEADER_SIZE).toInt()
                it.seek(0)
                it.write(header(dataSize))
            }
        }.apply { start() }
    }

    fun stopAndFinalize(): File {
        recording = false
        thread?.join()
        thread = null
        audioRecord?.let {
            try { it.stop() } catch (_: Exception) {}
            it.release()
        }
        audioRecord = null
        return outputFile
    }

    private fun header(dataSize: Int): ByteArray {
        val b = java.nio.ByteBuffer.allocate(HEADER_SIZE).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        b.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(dataSize)
        return b.array()
    }

    companion object {
        private const val SAMPLE_RATE = 16_000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val HEADER_SIZE = 44
    }
}
