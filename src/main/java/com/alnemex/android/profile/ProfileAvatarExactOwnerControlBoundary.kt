/*
 * Wraps one process-owned send authority, its only mutable state, and routes every guarded
 * operation through it, throwing if none is held. The acquire factory builds a reacquire function
 * that pins the expected owner's wallet and checks owner and currency, closing the pin if a check
 * throws. It uses that function once for the initial pin and keeps it. The fast-transport path
 * drops the pin around a block and re-pins afterwards, and close releases whatever is held.
 */
package com.alnemex.android.profile

import com.alnemex.android.chat.ProcessOwnedSendAuthority
import com.alnemex.android.chat.ProcessOwnedSendAuthorityPin
import com.alnemex.android.chat.ProcessOwnedSendAuthorityRejectedException
import com.alnemex.android.chat.ProcessOwnedSendExpectedOwner
import com.alnemex.android.db.AlneMexDatabase

import java.io.Closeable

internal class ProfileAvatarExactOwnerControlBoundary(
    authority: ProcessOwnedSendAuthority?,
    private val reacquireExact: (suspend (String) -> ProcessOwnedSendAuthority)? = null,
) : Closeable {
    private var authority: ProcessOwnedSendAuthority? = authority

    suspend fun requireCurrent(operation: String) {
        currentAuthority(operation).requireCurrent(operation)
    }

    suspend fun <T> mutate(operation: String, block: suspend () -> T): T =
        currentAuthority(operation).mutate(operation, block)

    suspend fun <T> external(operation: String, block: suspend () -> T): T =
        currentAuthority(operation).external(operation, block)

    // Releases the owner pin while the transport block runs, then reacquires it exactly.
    suspend fun <T> withoutOwnerPinForFastTransport(operation: String, block: suspend () -> T): T {
        val current = currentAuthority(operation)
        // Cleared before closing so that, if close or the block throws, later calls fail with the
        // owner_pin_unavailable message instead of using a released pin.
        authority = null
        current.close()
        val result = block()
        // With the factory operation "avatar" and this operation "send", the checks are tagged
        // "avatar_send_after_transport_current"; a boundary from testing() has no reacquire
        // function, so it throws here after the block has already run.
        val reacquired = reacquireExact?.invoke("${operation}_after_transport")
        if (reacquired == null) {
            throw ProcessOwnedSendAuthorityRejectedException("${operation}_reacquire_unavailable")
        }
        authority = reacquired
        return result
    }

    override fun close() {
        val value = authority
        // Nulled before closing, so a second close finds nothing and does nothing.
        authority = null
        value?.close()
    }

    private fun currentAuthority(operation: String): ProcessOwnedSendAuthority =
        authority ?: throw ProcessOwnedSendAuthorityRejectedException("${operation}_owner_pin_unavailable")

    companion object {
        suspend fun acquire(
            database: AlneMexDatabase,
            expectedOwner: ProcessOwnedSendExpectedOwner,
            operation: String,
        ): ProfileAvatarExactOwnerControlBoundary {
            val reacquire: suspend (String) -> ProcessOwnedSendAuthority = { stage ->
                val acquired = ProcessOwnedSendAuthority.acquire(database, expectedOwner.walletAddress)
                try {
                    acquired.requireExpectedOwner(expectedOwner, "${operation}_${stage}_expected_owner")
                    acquired.requireCurrent("${operation}_${stage}_current")
                    acquired
                } catch (problem: Throwable) {
                    acquired.close()
                    throw problem
                }
            }
            // The first pin uses stage "initial", e.g. operation "publish" tags its checks
            // "publish_initial_expected_owner".
            return ProfileAvatarExactOwnerControlBoundary(reacquire("initial"), reacquire)
        }

        internal fun testing(pin: ProcessOwnedSendAuthorityPin): ProfileAvatarExactOwnerControlBoundary =
            ProfileAvatarExactOwnerControlBoundary(ProcessOwnedSendAuthority.testing(pin))
    }
}
