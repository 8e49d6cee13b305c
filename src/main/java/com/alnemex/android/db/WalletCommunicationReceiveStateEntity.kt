/*
 * Room entity with one row per walletRootId for rotating the communication receive address. The
 * unique index keeps two roots from sharing a currentAddress. graceAddress and graceUntilMillis
 * are set together by rotateIfCurrent and cleared together by clearExpiredGrace.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "wallet_communication_receive_state",
    primaryKeys = ["walletRootId"],
    indices = [
        Index(value = ["currentAddress"], unique = true),
        Index(value = ["graceAddress"]),
        Index(value = ["graceUntilMillis"]),
    ],
)
data class WalletCommunicationReceiveStateEntity(
    val walletRootId: String,
    val network: String,
    val currentAddress: String,
    val graceAddress: String?,
    val graceUntilMillis: Long?,
    val sequence: Long,
    val updatedAtMillis: Long
)
