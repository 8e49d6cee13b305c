package com.alnemex.android.db

import androidx.room.Embedded

/**
 * Data-class equality compares contentBytes by reference, not by content.
 */
data class TimelineFullContentResolvedRow(
    @Embedded val binding: TimelineFullContentBindingEntity,
    val mimeType: String?,
    val byteCount: Long?,
    val contentBytes: ByteArray?,
)
