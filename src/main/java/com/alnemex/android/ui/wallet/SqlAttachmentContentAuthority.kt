/*
 * Carries an optional expected byte size and SHA-256 hex digest for attachment content.
 */
package com.alnemex.android.ui.wallet

data class SqlAttachmentContentAuthority(
    val expectedSizeBytes: Long?,
    val expectedSha256Hex: String?,
)
