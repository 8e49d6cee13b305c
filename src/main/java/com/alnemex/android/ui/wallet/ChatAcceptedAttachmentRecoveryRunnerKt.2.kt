package com.alnemex.android.ui.wallet

import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.delay

// Waits for a camera capture file to stop changing between observations.
private suspend fun stableFinalizedChatCameraCapture(file: File): File? {
    var previous: RecoveryCameraCaptureFileObservation? = null
    var stableRepeats = 0
    for (attempt in 0 until 4) {
        val current = observeRecoveryCameraCaptureFile(file) ?: return null
        if (current == previous) {
            // Two repeats means three matching observations in a row, so the earliest success is
            // the third look, about 800 ms in.
            stableRepeats++
            if (stableRepeats >= 2) return file
        } else {
            stableRepeats = 0
        }
        previous = current
        // No sleep after the fourth look, since the loop then ends and returns null.
        if (attempt < 3) {
            delay(400L)
        }
    }
    return null
}

// Reads a snapshot of the file's state, or null if the file is missing, empty or unreadable to its end.
private fun observeRecoveryCameraCaptureFile(file: File): RecoveryCameraCaptureFileObservation? {
    if (!file.isFile) return null
    val length = file.length()
    if (length <= 0L) return null
    val readable = runCatching {
        RandomAccessFile(file, "r").use { input ->
            input.seek(length - 1L)
            // Reading the final byte confirms the reported length can actually be read.
            input.read() >= 0 && input.filePointer == length
        }
    }.getOrDefault(false)
    if (!readable) return null
    return RecoveryCameraCaptureFileObservation(length = length, lastModified = file.lastModified())
}
