/*
 * Outcome of ingesting a push; visible-message availability defaults to whether a visible message
 * was inserted.
 */
package com.alnemex.android.push

data class AlneMexPushIngestResult(
    val conversationId: String?,
    val placeholderInserted: Boolean,
    val localPeerAddress: String? = null,
    val resolvedDirectly: Boolean = false,
    val visibleMessageInserted: Boolean = false,
    val visibleMessageAvailable: Boolean = visibleMessageInserted,
)
