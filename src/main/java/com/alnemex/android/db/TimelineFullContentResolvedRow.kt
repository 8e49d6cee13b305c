package com.alnemex.android.db

/**
 * Data-class equality compares contentBytes by reference, not by content.
 */
data class TimelineFullContentResolvedRow(
    val binding: TimelineFullContentBindingEntity,
    val mimeType: String?,
    val byteCount: Long?,
    val contentBytes: ByteArray?,
)
