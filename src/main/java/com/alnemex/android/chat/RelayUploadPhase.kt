/*
 * Names the stages a relay upload reports, ending with Completed.
 */
package com.alnemex.android.chat

enum class RelayUploadPhase {
    Preparing,
    Uploading,
    Finalizing,
    Completed,
}
