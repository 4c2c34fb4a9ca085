/*
 * Gives short haptic pulses, either one tap or two taps with a gap between them. Each public
 * method fetches the vibrator through obtainVibrator and returns quietly when there is none. It
 * then uses VibrationEffect on API 26 and up, or the deprecated vibrate calls below that.
 * Exceptions are swallowed so that a failing vibration call does not reach the caller.
 */
package com.selrelin.notepad

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Short, non-sound feedback when voice recognition starts (single pulse) and stops (double pulse).
 */
object VibrationHelper {

    /**
     * A tap lasts 40 ms at amplitude 220 on the 1–255 scale.
     */
    private const val TAP_DURATION_MS = 40L
    private const val TAP_AMPLITUDE = 220
    private const val DOUBLE_GAP_MS = 120L

    @Suppress("DEPRECATION")
    fun singlePulse(context: Context) {
        val vibrator = obtainVibrator(context) ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(TAP_DURATION_MS, TAP_AMPLITUDE))
            } else {
                vibrator.vibrate(TAP_DURATION_MS)
            }
        } catch (_: Exception) {
        }
    }

    @Suppress("DEPRECATION")
    fun doublePulse(context: Context) {
        val vibrator = obtainVibrator(context) ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Timings alternate off and on: 0 ms wait, 40 ms tap, 120 ms off, then 40 ms tap,
                // 200 ms in total; -1 means no repeat.
                val timings = longArrayOf(0L, TAP_DURATION_MS, DOUBLE_GAP_MS, TAP_DURATION_MS)
                // Amplitude 0 marks the off segments and matches the timings index by index.
                val amplitudes = intArrayOf(0, TAP_AMPLITUDE, 0, TAP_AMPLITUDE)
                vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
            } else {
                // Before API 26 amplitude cannot be set, so the same pattern runs at the default
                // strength.
                vibrator.vibrate(longArrayOf(0L, TAP_DURATION_MS, DOUBLE_GAP_MS, TAP_DURATION_MS), -1)
            }
        } catch (_: Exception) {
        }
    }

    private fun obtainVibrator(context: Context): Vibrator? {
        return try {
            // API 31 and up reach the vibrator through VibratorManager; older versions use the
            // deprecated VIBRATOR_SERVICE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vm?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (_: Exception) {
            null
        }
    }
}
