/*
 * Holds a draft source's display name and MIME type together.
 */
package com.alnemex.android.ui.wallet

internal data class DraftSourceMetadata(
    val displayName: String,
    val mimeType: String,
)
