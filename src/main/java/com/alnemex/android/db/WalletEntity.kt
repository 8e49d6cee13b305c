/*
 * Defines the Room wallets table, holding one row per address, which is the primary key.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "wallets",
)
data class WalletEntity(
    @PrimaryKey val address: String,
    val publicKeyHex: String,
    val network: String,
    val createdAtMillis: Long
)
