/*
 * Names the stages a relay download reports, from Preparing to Completed.
 */
package com.alnemex.android.chat

enum class RelayDownloadPhase {
    Preparing,
    Downloading,
    Finalizing,
    Completed,
}
