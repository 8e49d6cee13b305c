/*
 * Room entity holding one cached balance snapshot per wallet root and address, with the composite
 * primary key allowing only one row per pair. Amount and success fields are nullable, and
 * scanStatus and failureClass hold persisted enum strings.
 */
package com.alnemex.android.wallet.balance

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "wallet_balance_address_snapshots",
    primaryKeys = ["walletRootId", "address"],
)
data class WalletBalanceAddressSnapshotEntity(
    val walletRootId: String,
    @ColumnInfo(index = true) val address: String,
    val totalSompi: Long?,
    val nonCoinbaseSompi: Long?,
    val coinbaseSompi: Long?,
    val utxoCount: Long,
    val snapshotHash: String?,
    val lastSuccessGeneration: Long?,
    val scanStatus: String,
    val lastSuccessAtMillis: Long?,
    val lastAttemptAtMillis: Long,
    val nextRetryAtMillis: Long?,
    val failureClass: String?,
    val revision: Long,
    val lastSourceId: String?,
)
