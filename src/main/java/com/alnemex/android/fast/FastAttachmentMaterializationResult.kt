/*
 * Holds the outcome of materializing one FAST message's attachment, with an optional path and
 * error.
 */
package com.alnemex.android.fast

data class FastAttachmentMaterializationResult(
    val fastMessageId: String,
    val materialized: Boolean,
    val localPath: String?,
    val errorMessage: String?,
)
