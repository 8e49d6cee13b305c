/*
 * Holds one Room query result: the presentation entity's columns are flattened in through
 * @Embedded, next to compact media and quote image columns (bytes, SHA-256 hex, MIME type, size)
 * and two remote-attachment flags.
 */
package com.alnemex.android.db

import androidx.room.Embedded

/**
 * Every image column is nullable, so a row can carry neither image, one, or both; the two flags
 * default to false when no value is supplied.
 */
data class TimelinePresentationRenderRow(
    @Embedded val presentation: TimelinePayloadPresentationEntity,
    val mediaCompactBytes: ByteArray?,
    val mediaCompactSha256Hex: String?,
    val mediaCompactMimeType: String?,
    val mediaCompactWidth: Int?,
    val mediaCompactHeight: Int?,
    val quoteCompactBytes: ByteArray?,
    val quoteCompactSha256Hex: String?,
    val quoteCompactMimeType: String?,
    val quoteCompactWidth: Int?,
    val quoteCompactHeight: Int?,
    val hasExactAttachmentRemoteReference: Boolean = false,
    val hasExactAttachmentRemoteCredentials: Boolean = false,
)
