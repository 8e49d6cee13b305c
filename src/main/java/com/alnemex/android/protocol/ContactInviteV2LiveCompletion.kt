/*
 * Records a finished live invite: its peer, conversation and completion time.
 */
package com.alnemex.android.protocol

data class ContactInviteV2LiveCompletion(
    val inviteId: String,
    val peerAddress: String,
    val conversationId: String,
    val completedAtMillis: Long,
)
