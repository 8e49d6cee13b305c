/*
 * Five-string value whose data-class equality compares owner, role, revision, asset and hash.
 */
package com.alnemex.android.db

data class TimelineMediaPosterBindingFingerprint(
    val ownerId: String,
    val role: String,
    val revisionId: String,
    val assetId: String,
    val contentSha256Hex: String,
)
