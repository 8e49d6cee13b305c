/*
 * Carries the values the planner derives for one live invite response.
 */
package com.alnemex.android.chat

data class ContactInviteLiveResponseDispatchSpec(
    val inviteId: String,
    val requestKey: String,
    val respondedAtMillis: Long,
    val chainDispatchId: String,
    val fastMessageId: String
)
