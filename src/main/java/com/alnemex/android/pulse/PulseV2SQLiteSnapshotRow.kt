/*
 * Holds metadata saved alongside a stored feed page, with mostly optional fields.
 */
package com.alnemex.android.pulse

internal data class PulseV2SQLiteSnapshotRow(
    val savedAtMillis: Long,
    val feedRevision: String?,
    val nextCursor: String?,
    val serverTimeMillis: Long?,
    val pageDigest: String?,
    val supportsChangesSinceRevision: Boolean
)
