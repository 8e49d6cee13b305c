/*
 * Lists four SQLite mutation steps, from upload authorization to chain cleanup acknowledgement.
 */
package com.alnemex.android.wallet.kns

internal enum class SqliteMutationProgress {
    AuthorizeUpload,
    BeginUploadAttempt,
    SafeCancel,
    AcknowledgeChainCleanup,
}
