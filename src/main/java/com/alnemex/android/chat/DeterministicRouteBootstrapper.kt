/*
 * Derives a pair of contextual aliases for a peer wallet address from the stored wallet's private
 * key. It saves them in the chat preferences and the alias repository, then queues a push
 * registration refresh. persistForPeer returns false for input that is not a wallet address, for a
 * missing wallet, or for the user's own address. Otherwise it runs derivation and storage in one
 * guarded block, logs any failure, and returns true only when that block completes.
 */
package com.alnemex.android.chat

import android.content.Context

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.ContextualAliasRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker
import com.alnemex.android.wallet.WalletRepository

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DeterministicRouteBootstrapper {

    suspend fun persistForPeer(
        context: Context,
        database: AlneMexDatabase,
        walletRepository: WalletRepository,
        peerAddress: String,
        source: String,
        markModernWhenUnsignaled: Boolean = true,
        forceRegistrationRefresh: Boolean = true
    ): Boolean {
        val appContext = context.applicationContext
        // Normalizing first means " Kaspa:ABC " and "kaspa:abc" become the same key for every
        // later check and store.
        val normalizedPeer = peerAddress.trim().lowercase(Locale.ROOT)
        if (!isWalletAddress(normalizedPeer)) return false
        val wallet = withContext(Dispatchers.IO) {
            walletRepository.loadStoredWallet()
        } ?: return false
        // A wallet cannot route to itself. The comparison ignores case because only the peer was
        // lowercased, not the stored address.
        if (wallet.address.trim().equals(normalizedPeer, ignoreCase = true)) return false

        runCatching {
            val aliases = withContext(Dispatchers.IO) {
                NativeAlneMexCore.deriveContextualAliases(
                    privateKeyHex = wallet.privateKeyHex,
                    peerAddress = normalizedPeer
                )
            }
            val chatPreferences = ContactChatPreferencesStore(appContext)
            chatPreferences.rememberDeterministicAliases(
                address = normalizedPeer,
                myAlias = aliases.myAlias,
                theirAlias = aliases.theirAlias
            )
            if (markModernWhenUnsignaled) {
                chatPreferences.markModernAlneMexSignal(normalizedPeer, aliases.theirAlias, reason = source)
            }

            val aliasRepository = ContextualAliasRepository(database)
            // The two upserts store the local side's alias and then the peer's. Their results let
            // the refresh still run when forceRegistrationRefresh is false but either alias
            // changed.
            val inboundChanged = aliasRepository.upsertAlias(normalizedPeer, aliases.myAlias, source)
            val outboundChanged = aliasRepository.upsertAlias(normalizedPeer, aliases.theirAlias, source)
            if (forceRegistrationRefresh || inboundChanged || outboundChanged) {
                AlneMexPushRegistrationRefreshWorker.enqueue(
                    context = appContext,
                    reason = "deterministic_route_bootstrap:$source",
                    force = true
                )
            }
        }.onFailure { error ->
            DiagnosticLogRepository(database).log(
                "DEBUG",
                "transport",
                "deterministic_route_bootstrap_failed",
                details = "source=$source; peer=${normalizedPeer.take(32)}; error=${error.message.orEmpty().take(140)}"
            )
        }.onSuccess {
            // This returns true from persistForPeer itself, so the false below is reached only
            // after a failure was logged.
            return true
        }
        return false
    }

    /**
     * Only the prefix is checked, in either case, so anything after "kaspa:" or "kaspatest:"
     * passes.
     */
    private fun isWalletAddress(address: String): Boolean =
        address.startsWith("kaspa:", ignoreCase = true) ||
            address.startsWith("kaspatest:", ignoreCase = true)
}
