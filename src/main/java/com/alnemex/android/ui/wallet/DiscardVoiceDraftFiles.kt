package com.alnemex.android.ui.wallet

import android.media.MediaRecorder

import java.io.File

// Each cleanup step runs on its own so a failure in one does not skip the others.
internal suspend fun discardVoiceDraftFiles(
    recorder: MediaRecorder?,
    outputFile: File?,
    appendBaseFile: File?,
): Result<Boolean?> {
    runCatching { recorder?.stop() }
    runCatching { recorder?.release() }
    runCatching { outputFile?.delete() }
    // Only this step's outcome is returned; a null file gives success with null.
    return runCatching { appendBaseFile?.delete() }
}
