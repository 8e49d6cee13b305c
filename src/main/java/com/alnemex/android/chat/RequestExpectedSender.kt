/*
 * Fetches the expected sender address for an outbox message inside sendAuthority.external,
 * labelled "outbox_expected_sender"; the lookup may give null.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity

internal suspend fun ChatOutboxBroadcastUseCase.requestExpectedSender(
    sendAuthority: ProcessOwnedSendAuthority,
    outboxMessage: OutboxMessageEntity,
): String? = sendAuthority.external("outbox_expected_sender") {
    expectedSenderAddress(outboxMessage)
}
