/*
 * Pairs a dispatch row with its outbox message as one value.
 */
package com.alnemex.android.db

data class ContactInviteChainOutboxReservation(
    val dispatch: ContactInviteChainDispatchEntity,
    val outboxMessage: OutboxMessageEntity,
)
