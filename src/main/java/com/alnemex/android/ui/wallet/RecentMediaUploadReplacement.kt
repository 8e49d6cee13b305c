/*
 * Pairs a display key with its creation and expiry times, both in milliseconds.
 */
package com.alnemex.android.ui.wallet

private data class RecentMediaUploadReplacement(
    val displayKey: String,
    val createdAtMillis: Long,
    val expiresAtMillis: Long
)
