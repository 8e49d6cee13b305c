/*
 * Decoded avatar payload with owner, update time, and optional emoji or file-reference JSON.
 */
package com.alnemex.android.profile

data class ParsedProfileAvatarPayload(
    val ownerAddress: String,
    val updatedAtMillis: Long,
    val emoji: String?,
    val fileReferenceJson: String?
)
