/*
 * The outcome of a transcode: a finished output file, a skip, or a failure with an optional cause.
 */
package com.alnemex.android.ui.wallet

import java.io.File

internal sealed interface ChatVideoTranscodeResult {
    data class Completed(val file: File) : ChatVideoTranscodeResult
    data object Skipped : ChatVideoTranscodeResult
    data class Failed(val cause: Throwable? = null) : ChatVideoTranscodeResult
}
