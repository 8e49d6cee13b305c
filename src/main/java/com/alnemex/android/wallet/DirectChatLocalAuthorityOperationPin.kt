/*
 * Pins a wallet authority token to one operation and checks it against the stored wallet. A
 * mutation runs only if that check passes inside the same Room transaction. Closing the pin
 * releases any lease it holds.
 */
package com.alnemex.android.wallet

import androidx.room.withTransaction
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.WalletEntity
import java.io.Closeable

class DirectChatLocalAuthorityOperationPin(
    val token: DirectChatLocalAuthorityToken,
    private val controller: DirectChatLocalAuthorityController,
    private val database: AlneMexDatabase,
    private val guardedAuthority: ActiveWalletGuardAuthority?,
    private val lease: ActiveWalletGuardLease?
) : Closeable {
    suspend fun isCurrent(): Boolean =
        isCurrentForWallet(database.walletDao().getWallet())

    suspend fun <T> mutate(
        rejected: T,
        block: suspend () -> T
    ): T = database.withTransaction {
        // The wallet is read again inside the transaction, so the check and the block see the same
        // state. If the check fails, rejected is returned and block never runs.
        if (!isCurrentForWallet(database.walletDao().getWallet())) {
            rejected
        } else {
            block()
        }
    }

    private fun isCurrentForWallet(wallet: WalletEntity?): Boolean {
        val acquiredLease = lease
        return if (acquiredLease == null) {
            controller.matches(token, wallet)
        } else {
            // When a lease is held, a null guardedAuthority makes this check return false.
            controller.matchesRoomAuthority(token, wallet) &&
                guardedAuthority?.validateHeldLeaseForInFlightOperation(acquiredLease) == true
        }
    }

    override fun close() {
        lease?.close()
    }
}
