/*
 * Wraps one presence-event send by passing every argument by name to
 * AlneMexPresencePushManager.sendPresenceEventOnceOrThrow and returning its Boolean result as is.
 */
package com.alnemex.android.push

import com.alnemex.android.wallet.WalletRepository

/**
 * Nothing is checked or defaulted here: nullable fields such as targetTxId or amountSompi reach
 * the manager as null when absent, and any exception it raises propagates to the caller.
 */
private suspend fun attemptSendPresenceEvent(
    onTransportStarted: suspend () -> Unit,
    walletRepository: WalletRepository,
    peerAddress: String,
    eventType: String,
    targetTxId: String?,
    receiptState: String?,
    contextualPayload: String?,
    contextualAlias: String?,
    payloadKind: String?,
    amount: String?,
    amountSompi: String?,
    timestampMs: ULong,
    expectedSenderAddress: String?,
    client: PushRegistrationClient,
): Boolean {
    return AlneMexPresencePushManager.sendPresenceEventOnceOrThrow(
        walletRepository = walletRepository,
        peerAddress = peerAddress,
        eventType = eventType,
        targetTxId = targetTxId,
        receiptState = receiptState,
        contextualPayload = contextualPayload,
        contextualAlias = contextualAlias,
        payloadKind = payloadKind,
        amount = amount,
        amountSompi = amountSompi,
        timestampMs = timestampMs,
        expectedSenderAddress = expectedSenderAddress,
        client = client,
        onTransportStarted = onTransportStarted,
    )
}
