/*
 * Plays the start and stop cues for voice recognition, each gated by a preference that is read
 * fresh on every call. Start gives a single pulse and end a double pulse. A single sound setting
 * controls both the start and stop raw sounds.
 */
package com.selrelin.notepad

import android.content.Context
import android.media.MediaPlayer

/**
 * Centralized start/stop feedback for voice recording (dictation).
 */
object VoiceFeedback {

    fun onRecognitionStart(context: Context) {
        val prefs = PrefsManager(context)
        if (prefs.voiceVibrationStartEnabled) {
            VibrationHelper.singlePulse(context)
        }
        if (prefs.voiceSoundEnabled) {
            playRaw(context, "start")
        }
    }

    fun onRecognitionEnd(context: Context) {
        val prefs = PrefsManager(context)
        if (prefs.voiceVibrationEndEnabled) {
            VibrationHelper.doublePulse(context)
        }
        if (prefs.voiceSoundEnabled) {
            playRaw(context, "stop")
        }
    }

    private fun playRaw(context: Context, rawName: String) {
        try {
            // Looks up the raw resource by name at run time; an id of 0 means there is no such
            // resource, so the sound is skipped.
            val resId = context.resources.getIdentifier(rawName, "raw", context.packageName)
            if (resId == 0) return
            val player = MediaPlayer.create(context, resId) ?: return
            // Releases the player once playback ends, because nothing else keeps a reference to
            // it.
            player.setOnCompletionListener { it.release() }
            player.start()
        } catch (_: Exception) {
        }
    }
}
