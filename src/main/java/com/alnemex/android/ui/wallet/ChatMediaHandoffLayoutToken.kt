/*
 * Ties a display key to its raw row key and geometry key.
 */
package com.alnemex.android.ui.wallet

data class ChatMediaHandoffLayoutToken(
    val displayKey: String,
    val rawRowKey: String,
    val geometryKey: String,
)
