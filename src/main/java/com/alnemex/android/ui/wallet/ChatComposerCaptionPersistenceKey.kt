/*
 * Value-equal pair of owner key and draft id, usable as a map key.
 */
package com.alnemex.android.ui.wallet

internal data class ChatComposerCaptionPersistenceKey(
    val ownerKey: String,
    val draftId: String,
)
