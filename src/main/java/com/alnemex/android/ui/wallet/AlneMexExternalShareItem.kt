package com.alnemex.android.ui.wallet

/**
 * Items with a blank uriString are dropped by AlneMexExternalShareBridge.offer.
 */
internal data class AlneMexExternalShareItem(
    val uriString: String,
    val mimeType: String?,
    val displayName: String?
)
