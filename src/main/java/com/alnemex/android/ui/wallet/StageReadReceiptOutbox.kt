/*
 * Stages a read-receipt marker for one target transaction and key, in the optional marker store
 * and then in the controller's in-memory map keyed by outbox entity id.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.PendingReadReceiptOutboxMarker
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.wallet.DirectChatLocalAuthorityOperationPin

internal suspend fun ChatReceiptController.stageReadReceiptOutbox(
        authorityPin: DirectChatLocalAuthorityOperationPin,
        targetTxId: String,
        state: AlneMexReadReceiptState,
        receiptKey: String,
        entity: OutboxMessageEntity,
    ) {
        check(authorityPin.isCurrent()) {
            "Direct receipt owner changed while staging the Chain outbox marker."
        }
        // Only three named arguments are passed, so the remaining constructor parameters take
        // their defaults, unlike the five-value displayed-receipt variant.
        val marker = PendingReadReceiptOutboxMarker(
            targetTxId = targetTxId,
            state = state.wireValue,
            key = receiptKey,
        )
        pendingReadReceiptMarkerStore?.stage(entity, marker)
        readReceiptOutboxMarkers = readReceiptOutboxMarkers + (entity.id to marker)
}
