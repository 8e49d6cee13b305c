package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface WalletDao {
    /**
     * The table holds the active wallet's single row. The Flow emits again on changes to wallets
     * and emits null when the table is empty.
     */
    @Query("SELECT * FROM wallets LIMIT 1")
    fun observeWallet(): Flow<WalletEntity?>

    @Query("SELECT * FROM wallets LIMIT 1")
    suspend fun getWallet(): WalletEntity?

    @Upsert
    suspend fun upsert(wallet: WalletEntity)

    /**
     * Removes every row.
     */
    @Query("DELETE FROM wallets")
    suspend fun clear()
}
