/*
 * Typed snapshot of one stored payment request row, with direction, network and state decoded from
 * their wire strings; paidTxId and paidAtMillis are null when the request is first admitted.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork

data class PaymentRequestReplayRecord(
    val walletRootId: String,
    val direction: PaymentRequestDirection,
    val identityAddress: String,
    val requestId: String,
    val nonce: String,
    val canonicalSignedJsonHash: String,
    val network: CoreNetwork,
    val recipientAddress: String,
    val amountSompi: Long?,
    val expiresAtMillis: Long,
    val state: PaymentRequestReplayState,
    val admittedAtMillis: Long,
    val updatedAtMillis: Long,
    val paidTxId: String?,
    val paidAtMillis: Long?
)
