/*
 * Runs the local payment enqueue inside the send authority's mutate block, labelled
 * direct_payment_local_enqueue. Every argument except the authority is forwarded unchanged. The
 * function's result is mutate's result, typed as the outbox entity.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.OutboxMessageEntity

internal suspend fun ChatSendUseCase.enqueuePaymentRowThroughAuthority(
    authority: ProcessOwnedSendAuthority,
    database: AlneMexDatabase,
    durableConversation: ConversationEntity,
    expectedOwner: ProcessOwnedSendExpectedOwner,
    storedWallet: StoredWallet,
    paymentJson: String,
    sentAtMillis: Long,
    paymentWire: String,
    amountSompi: Long,
    feeMultiplier: Double?,
    changeOutputCount: Int,
    exactSweep: ResolvedExactSweepPayment?
): OutboxMessageEntity = authority.mutate("direct_payment_local_enqueue") {
    // The admission check and all three writes of enqueueLocalPaymentRow happen inside this one
    // mutate call rather than as separate calls.
    enqueueLocalPaymentRow(
        database = database,
        durableConversation = durableConversation,
        expectedOwner = expectedOwner,
        storedWallet = storedWallet,
        paymentJson = paymentJson,
        sentAtMillis = sentAtMillis,
        paymentWire = paymentWire,
        amountSompi = amountSompi,
        feeMultiplier = feeMultiplier,
        changeOutputCount = changeOutputCount,
        exactSweep = exactSweep
    )
}
