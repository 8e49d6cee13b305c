/*
 * Carries the trimmed, non-group peer address for one post-send sync.
 */
package com.alnemex.android.ui.wallet

internal data class NoPushPostSendSyncRequest(
    val peerAddress: String,
)
