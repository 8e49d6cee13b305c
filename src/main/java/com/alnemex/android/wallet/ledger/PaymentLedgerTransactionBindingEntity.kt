/*
 * Room row linking a ledger event to a transaction id within one wallet root. Its three-part key
 * lets one event hold several transaction ids.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Both foreign keys cascade, so deleting the matching event or revision row also deletes its
 * bindings.
 */
@Entity(
    tableName = "local_payment_transaction_bindings",
    primaryKeys = ["walletRootId", "eventId", "txId"],
    indices = [Index("walletRootId", "txId"), Index("walletRootId", "eventId", "status")],
    foreignKeys = [
        ForeignKey(PaymentLedgerEventEntity::class, ["walletRootId", "eventId"], ["walletRootId", "eventId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(PaymentLedgerRevisionEntity::class, ["walletRootId", "txId"], ["walletRootId", "txId"], onDelete = ForeignKey.CASCADE),
    ],
)
data class PaymentLedgerTransactionBindingEntity(
    val walletRootId: String,
    val eventId: String,
    val txId: String,
    val status: String,
    val replacesTxId: String?,
    val replacedByTxId: String?,
    val observedAtMillis: Long,
    val acceptedAtMillis: Long?,
)
