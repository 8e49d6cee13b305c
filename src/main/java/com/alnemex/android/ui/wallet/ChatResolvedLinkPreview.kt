/*
 * Holds a link preview's URL, domain and title, plus optional description and image bytes.
 */
package com.alnemex.android.ui.wallet

data class ChatResolvedLinkPreview(
    val url: String,
    val domain: String,
    val title: String,
    val description: String?,
    val imageBytes: ByteArray?,
)
