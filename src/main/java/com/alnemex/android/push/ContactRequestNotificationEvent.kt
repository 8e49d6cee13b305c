/*
 * Carries one contact-request notification's key, state, peer, requester and target addresses,
 * event time and optional source id.
 */
package com.alnemex.android.push

data class ContactRequestNotificationEvent(
    val requestKey: String,
    val state: ContactRequestNotificationState,
    val peerAddress: String,
    val displayName: String?,
    val requesterAddress: String,
    val targetAddress: String,
    val eventAtMillis: Long,
    val sourceEventId: String?
)
