/*
 * Records a file's path, size, modification time and SHA-256 hex digest.
 */
package com.alnemex.android.ui.wallet

data class FullscreenVerifiedFileFingerprint(
    val absolutePath: String,
    val byteCount: Long,
    val lastModifiedMillis: Long,
    val verifiedSha256Hex: String,
)
