/*
 * Wraps a pinned direct-chat authority so send steps throw
 * ProcessOwnedSendAuthorityRejectedException once authority is no longer held or belongs to
 * another wallet. acquire captures a token for a wallet address and pins it. Callers then gate
 * work through external or mutate, and close releases the pin.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.wallet.DirectChatLocalAuthorityController
import com.alnemex.android.wallet.DirectChatLocalAuthorityOperationPin
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import java.io.Closeable

class ProcessOwnedSendAuthority private constructor(
    private val pin: ProcessOwnedSendAuthorityPin,
) : Closeable {
    val token: DirectChatLocalAuthorityToken get() = pin.token

    suspend fun requireCurrent(operation: String) {
        if (!pin.isCurrent()) {
            throw ProcessOwnedSendAuthorityRejectedException(operation)
        }
    }

    /**
     * Compares the token's wallet address, binding hash and revision with the expected owner, and
     * rejects if any one differs. It does not ask the pin whether the token is still current.
     */
    fun requireExpectedOwner(expectedOwner: ProcessOwnedSendExpectedOwner, operation: String) {
        if (token.walletAddress != expectedOwner.walletAddress ||
            token.walletBindingHash != expectedOwner.walletBindingHash ||
            token.walletRevision != expectedOwner.walletRevision
        ) {
            throw ProcessOwnedSendAuthorityRejectedException(operation)
        }
    }

    /**
     * Checks currency once before the block starts. The block then runs with no further checks.
     */
    suspend fun <T> external(
        operation: String,
        block: suspend () -> T,
    ): T {
        requireCurrent(operation)
        return block()
    }

    suspend fun <T> mutate(
        operation: String,
        block: suspend () -> T,
    ): T {
        // The pin hands back the sentinel instead of running the block when authority is no longer held.
        val result = pin.mutate(rejected = rejectedMutation) { block() }
        // The comparison is by identity, so only the sentinel object itself counts as a rejection.
        // Any other result is cast to T and returned.
        return if (result === rejectedMutation) {
            throw ProcessOwnedSendAuthorityRejectedException(operation)
        } else {
            @Suppress("UNCHECKED_CAST")
            result as T
        }
    }

    override fun close() {
        pin.close()
    }

    companion object {
        /**
         * Throws with operation "capture" when no current token matches the wallet address, and
         * with "acquire" when that token cannot be pinned.
         */
        suspend fun acquire(
            database: AlneMexDatabase,
            expectedWalletAddress: String,
        ): ProcessOwnedSendAuthority {
            val controller = DirectChatLocalAuthorityRuntime.controller
            val token = controller.captureCurrent(database, expectedWalletAddress)
                ?: throw ProcessOwnedSendAuthorityRejectedException("capture")
            val pin = controller.acquireOperationPin(database, token)
                ?: throw ProcessOwnedSendAuthorityRejectedException("acquire")
            return ProcessOwnedSendAuthority(DirectChatProcessOwnedSendAuthorityPin(pin))
        }

        /**
         * Builds an authority around a supplied pin, skipping token capture and pin acquisition.
         */
        fun testing(
            pin: ProcessOwnedSendAuthorityPin,
        ): ProcessOwnedSendAuthority = ProcessOwnedSendAuthority(pin)
    }
}
