/*
 * Defines the payment request table, keyed by four columns. Nonce is unique within each root,
 * direction and identity, and further indexes serve lookups by root, state and expiry, and by
 * paidTxId.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "wallet_payment_requests",
    primaryKeys = ["walletRootId", "direction", "identityAddress", "requestId"],
    indices = [
        Index(value = ["walletRootId", "direction", "identityAddress", "nonce"], unique = true),
        Index(value = ["walletRootId", "state", "expiresAtMillis"]),
        Index(value = ["paidTxId"]),
    ],
)
/**
 * amountSompi, paidTxId and paidAtMillis are the only nullable columns.
 */
data class WalletPaymentRequestEntity(
    val walletRootId: String,
    val direction: String,
    val identityAddress: String,
    val requestId: String,
    val nonce: String,
    val canonicalHash: String,
    val network: String,
    val recipientAddress: String,
    val amountSompi: Long?,
    val expiresAtMillis: Long,
    val state: String,
    val admittedAtMillis: Long,
    val updatedAtMillis: Long,
    val paidTxId: String?,
    val paidAtMillis: Long?
)
