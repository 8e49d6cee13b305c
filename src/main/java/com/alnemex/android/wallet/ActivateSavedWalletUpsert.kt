/*
 * Writes the given wallet row through the wallet DAO's upsert.
 */
package com.alnemex.android.wallet

import com.alnemex.android.db.WalletEntity

internal suspend fun WalletRepository.upsertActivatedWallet(targetRoomWallet: WalletEntity) {
    database.walletDao().upsert(targetRoomWallet)
}
