package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface WalletDao {
    /**
     * The table is read only at id 0. The Flow emits again on changes to wallet and emits null
     * when that row is absent.
     */
    @Query("SELECT * FROM wallet WHERE id = 0")
    fun observeWallet(): Flow<WalletEntity?>

    @Query("SELECT * FROM wallet WHERE id = 0")
    suspend fun getWallet(): WalletEntity?

    @Upsert
    suspend fun upsert(wallet: WalletEntity)

    /**
     * Removes every row, not just id 0.
     */
    @Query("DELETE FROM wallet")
    suspend fun clear()
}
