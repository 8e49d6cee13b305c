/*
 * Binds the locally stored wallet to a token that holds the derived address, binding hash and
 * revision (the row's createdAtMillis), plus the guard's active handle when a guard authority is
 * present. bind and bindSummary create tokens; matches, isCurrent and matchesRoomAuthority
 * re-check a token later against the live handle and the current Room row. acquireOperationPin and
 * mutate take a lease on the token's handle and re-verify before work runs, and mutate runs its
 * block inside a Room transaction. When authorityProvider returns null, the guard checks pass and
 * only the Room row is compared.
 */
package com.alnemex.android.wallet

import androidx.room.withTransaction
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.WalletEntity
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Direct-chat adapter around the wallet guard's active-handle authority.
 */
class DirectChatLocalAuthorityController(
    private val authorityProvider: () -> ActiveWalletGuardAuthority?,
) {
    /**
     * Wraps a fixed authority in a provider, so every call sees that same authority.
     */
    constructor(authority: ActiveWalletGuardAuthority) : this({ authority })

    fun bindSummary(
        wallet: WalletSummary?,
        expectedWalletAddress: String? = null,
    ): DirectChatLocalAuthorityToken? {
        // A null summary yields no token; otherwise the summary is turned into a WalletEntity
        // whose network is the wire name, and the rest goes through bind.
        if (wallet == null) return null
        return bind(
            WalletEntity(
                address = wallet.address,
                publicKeyHex = wallet.publicKeyHex,
                network = wallet.network.wireName,
                createdAtMillis = wallet.createdAtMillis,
            ),
            expectedWalletAddress,
        )
    }

    fun bind(
        wallet: WalletEntity?,
        expectedWalletAddress: String? = null,
    ): DirectChatLocalAuthorityToken? {
        if (wallet == null) return null
        // A blank or null expectation becomes null, which means no address constraint.
        val expectedAddress = normalizeAddress(expectedWalletAddress)
        val identity = when (
            val derived = WalletGuardIdentityCodec.derive(
                network = wallet.network,
                address = wallet.address,
                publicKeyHex = wallet.publicKeyHex,
            )
        ) {
            is WalletGuardResult.Allowed -> derived.value
            is WalletGuardResult.GuardRejected -> return null
        }
        // Compared with the codec-derived address, so an expectation of " AbC " only passes when
        // the derived address is "abc".
        if (expectedAddress != null && identity.address != expectedAddress) return null

        val authority = authorityProvider()
        val handle = authority?.currentHandle()
        // An authority with no active handle refuses binding, while no authority at all allows a
        // token without a handle.
        if (authority != null && handle == null) return null
        // The handle must carry the same binding hash and use the row's createdAtMillis as its
        // revision, so a wallet row recreated with a new timestamp no longer binds to an older
        // handle.
        if (
            handle != null &&
            (
                handle.walletBindingHash != identity.walletBindingHash ||
                    handle.walletRevision != wallet.createdAtMillis
            )
        ) {
            return null
        }
        return DirectChatLocalAuthorityToken(
            walletAddress = identity.address,
            walletBindingHash = identity.walletBindingHash,
            walletRevision = wallet.createdAtMillis,
            expectedHandle = handle,
        )
    }

    fun observeBinding(
        wallet: WalletEntity?,
        expectedWalletAddress: String? = null,
    ): Flow<DirectChatLocalAuthorityToken?> {
        if (wallet == null) return flowOf(null)
        val authority = authorityProvider()
            ?: return flowOf(bind(wallet, expectedWalletAddress))
        // The emitted handle is ignored; each emission re-runs bind, which reads currentHandle
        // itself, and distinctUntilChanged drops repeats of an equal token.
        return authority.activeHandle.map {
            bind(wallet, expectedWalletAddress)
        }.distinctUntilChanged()
    }

    suspend fun captureCurrent(
        database: AlneMexDatabase,
        expectedWalletAddress: String? = null,
    ): DirectChatLocalAuthorityToken? {
        val wallet = database.walletDao().getWallet() ?: return null
        val token = bind(wallet, expectedWalletAddress) ?: return null
        // The row is read a second time, and the token is returned only if that fresh row and the
        // guard still match it.
        return token.takeIf { matches(it, database.walletDao().getWallet()) }
    }

    /**
     * Acquires a guard lease for the token's handle and returns a pin that is still current,
     * or null when the token no longer holds.
     */
    suspend fun acquireOperationPin(
        database: AlneMexDatabase,
        token: DirectChatLocalAuthorityToken?,
    ): DirectChatLocalAuthorityOperationPin? {
        if (token == null) return null
        val authority = authorityProvider()
        // A token created without a handle adopts the current handle, but only if that handle's
        // hash and revision equal the token's.
        val expectedHandle = token.expectedHandle ?: authority?.currentHandle()
            ?.takeIf {
                it.walletBindingHash == token.walletBindingHash &&
                    it.walletRevision == token.walletRevision
            }
        val enriched = if (expectedHandle == null) {
            token
        } else {
            token.copy(expectedHandle = expectedHandle)
        }
        val lease = if (authority == null) {
            null
        } else {
            // With an authority present, a pin needs a handle to lease; without one the method
            // gives up with null.
            val requiredHandle = enriched.expectedHandle ?: return null
            when (val acquired = authority.acquireLease(requiredHandle)) {
                is WalletGuardResult.Allowed -> acquired.value
                is WalletGuardResult.GuardRejected -> return null
            }
        }
        // The pin is checked once before it is returned, and it is closed on every path where it
        // is not returned, including when the check throws.
        val pin = DirectChatLocalAuthorityOperationPin(enriched, this, database, authority, lease)
        return try {
            if (pin.isCurrent()) pin else {
                pin.close()
                null
            }
        } catch (error: Throwable) {
            pin.close()
            throw error
        }
    }

    fun matches(token: DirectChatLocalAuthorityToken?, wallet: WalletEntity?): Boolean {
        if (token == null || wallet == null) return false
        val authority = authorityProvider()
        val currentHandle = authority?.currentHandle()
        // The rules apply in order: no authority passes, a pinned handle must equal the live one
        // exactly, a missing live handle fails, and otherwise hash and revision must match.
        val guardMatches = when {
            authority == null -> true
            token.expectedHandle != null -> currentHandle == token.expectedHandle
            currentHandle == null -> false
            else -> (
                currentHandle.walletBindingHash == token.walletBindingHash &&
                    currentHandle.walletRevision == token.walletRevision
                )
        }
        return guardMatches && matchesRoomAuthority(token, wallet)
    }

    /**
     * Checks that the Room wallet row still derives the token's identity and revision.
     */
    internal fun matchesRoomAuthority(token: DirectChatLocalAuthorityToken?, wallet: WalletEntity?): Boolean {
        if (token == null || wallet == null) return false
        val currentIdentity = when (
            val derived = WalletGuardIdentityCodec.derive(
                network = wallet.network,
                address = wallet.address,
                publicKeyHex = wallet.publicKeyHex,
            )
        ) {
            is WalletGuardResult.Allowed -> derived.value
            is WalletGuardResult.GuardRejected -> return false
        }
        // All three fields must agree, so a row with the same key but a new createdAtMillis fails.
        val roomMatches = (currentIdentity.address == token.walletAddress &&
            currentIdentity.walletBindingHash == token.walletBindingHash) &&
            wallet.createdAtMillis == token.walletRevision
        return roomMatches
    }

    fun isCurrent(token: DirectChatLocalAuthorityToken?): Boolean {
        if (token == null) return false
        val authority = authorityProvider()
        val currentHandle = authority?.currentHandle()
        // Only the guard side is checked here, with no Room row comparison, so a replaced wallet
        // row is not detected.
        if (authority == null) return true
        return when {
            token.expectedHandle != null -> currentHandle == token.expectedHandle
            currentHandle == null -> false
            else -> currentHandle.walletBindingHash == token.walletBindingHash &&
                currentHandle.walletRevision == token.walletRevision
        }
    }

    /**
     * Runs [block] in a Room transaction only while the token still matches; otherwise
     * returns [rejected].
     */
    suspend fun <T> mutate(
        database: AlneMexDatabase,
        token: DirectChatLocalAuthorityToken,
        rejected: T,
        block: suspend () -> T,
    ): T {
        val authority = authorityProvider()
        val expectedHandle = token.expectedHandle ?: authority?.currentHandle()?.takeIf {
            it.walletBindingHash == token.walletBindingHash &&
                it.walletRevision == token.walletRevision
        }
        val enrichedToken = if (expectedHandle == null) token else token.copy(
            expectedHandle = expectedHandle,
        )
        val requiredHandle = enrichedToken.expectedHandle
        // The leased path is taken only when both an authority and a handle are available.
        if (authority != null && requiredHandle != null) {
            val lease = when (val acquired = authority.acquireLease(requiredHandle)) {
                is WalletGuardResult.Allowed -> acquired.value
                is WalletGuardResult.GuardRejected -> return rejected
            }
            // use closes the lease after the transaction, even on exception. Inside the
            // transaction, the row and the held lease are re-validated before block runs, so a
            // change after leasing yields rejected.
            return lease.use {
                database.withTransaction {
                    val wallet = database.walletDao().getWallet()
                    if (
                        !matches(enrichedToken, wallet) ||
                        !authority.validateHeldLeaseForInFlightOperation(lease)
                    ) {
                        return@withTransaction rejected
                    }
                    block()
                }
            }
        }
        // Reached with no authority, or with an authority but no matching handle; in the latter
        // case matches fails whenever the live handle still differs from the token, so rejected is
        // returned.
        return database.withTransaction {
            val wallet = database.walletDao().getWallet()
            if (!matches(enrichedToken, wallet)) {
                return@withTransaction rejected
            }
            block()
        }
    }

    /**
     * Trims and lowercases with Locale.US, so results do not depend on the device locale; an empty
     * result becomes null.
     */
    private fun normalizeAddress(address: String?): String? {
        return address
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotEmpty() }
    }
}
