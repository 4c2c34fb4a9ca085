/*
 * Suspending wrapper that returns whatever File recorder.stopAndFinalize yields.
 */
package com.selrelin.notepad

import java.io.File

// Finalizes the recorder from a coroutine
suspend fun stopAndFinalizeRecording(recorder: WavAudioRecorder): File {
    return recorder.stopAndFinalize()
}
