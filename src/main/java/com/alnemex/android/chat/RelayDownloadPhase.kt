package com.alnemex.android.chat

/**
 * Stage reported with each RelayDownloadProgressEvent.
 */
internal enum class RelayDownloadPhase {
    Preparing,
    Downloading,
    Finalizing,
    Completed,
}
