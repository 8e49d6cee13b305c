/*
 * Builds a pending read-receipt marker for one prepared displayed receipt, stages it with the
 * outbox entity in the optional marker store, and records it in the controller's in-memory map
 * keyed by outbox entity id.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.PendingReadReceiptOutboxMarker
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.wallet.DirectChatLocalAuthorityOperationPin

internal suspend fun ChatReceiptController.stageDisplayedReceiptOutbox(
        authorityPin: DirectChatLocalAuthorityOperationPin,
        prepared: ChatReceiptController.PreparedDisplayedReceipt,
        state: AlneMexReadReceiptState,
        entity: OutboxMessageEntity,
    ) {
        // check throws IllegalStateException, so nothing is staged or recorded once the pin is
        // stale.
        check(authorityPin.isCurrent()) {
            "Direct receipt owner changed while staging the Chain outbox marker."
        }
        val marker = PendingReadReceiptOutboxMarker(
            prepared.targetTxId,
            state.wireValue,
            prepared.receiptKey,
            listOf(prepared.targetTxId),
            setOf(prepared.receiptKey),
        )
        pendingReadReceiptMarkerStore?.stage(entity, marker)
        readReceiptOutboxMarkers = readReceiptOutboxMarkers + (entity.id to marker)
}
