package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ProcessedIndexerTxRepository
import com.alnemex.android.protocol.ContextualAliasPolicy
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ContextualChatSyncer(
    private val database: AlneMexDatabase,
    private val appContext: Context?,
    private val processedTxRepository: ProcessedIndexerTxRepository,
) {
    /**
     * Guards the cached wallet and its id set together, so a reload for one wallet cannot
     * interleave with an update for another. The Mutex is not reentrant, so neither locked method
     * may call the other.
     */
    private val processedTxCacheMutex = Mutex()
    private var processedTxCacheWallet: String? = null
    private var processedTxCache: Set<String> = emptySet()

    private suspend fun knownProcessedTxIds(walletAddress: String): Set<String> {
        processedTxCacheMutex.withLock {
            val normalizedWallet = walletAddress.trim().lowercase(Locale.US)
            // The cache is keyed by the trimmed, lowercased wallet, so differently cased forms of
            // one address share it.
            if (normalizedWallet != processedTxCacheWallet) {
                processedTxCache = processedTxRepository.processedTxIds(walletAddress)
                processedTxCacheWallet = normalizedWallet
            }
            return processedTxCache
        }
    }

    private suspend fun markProcessedTxIds(walletAddress: String, txIds: Collection<String>) {
        processedTxCacheMutex.withLock {
            val normalized = txIds.map { it.trim().lowercase(Locale.US) }
                .filter { it.isNotEmpty() }
                .distinct()
            if (normalized.isEmpty()) return
            val normalizedWallet = walletAddress.trim().lowercase(Locale.US)
            // Reload first when the wallet changed, so the new ids are not appended to another
            // wallet's set.
            if (normalizedWallet != processedTxCacheWallet) {
                processedTxCache = processedTxRepository.processedTxIds(walletAddress)
                processedTxCacheWallet = normalizedWallet
            }
            // Persist before touching memory; if this throws, the cache stays unchanged.
            processedTxRepository.markProcessed(walletAddress, normalized)
            // Keep only the most recent ids in memory.
            processedTxCache = (processedTxCache.toList() + normalized).takeLast(TX_ID_CACHE_LIMIT).toSet()
        }
    }

    private suspend fun kasiaAliasesForPeer(peerAddress: String): List<String> {
        val normalizedPeer = peerAddress.trim().lowercase(Locale.ROOT)
        if (normalizedPeer.isEmpty()) return emptyList()
        val aliases = mutableListOf<String>()
        database.conversationDao().listConversations()
            .filter { it.peerAddress.trim().lowercase(Locale.ROOT) == normalizedPeer }
            .forEach { conversation ->
                addKasiaAlias(aliases, conversation.alias)
            }
        database.contactDao().listContacts()
            .filter { it.address.trim().lowercase(Locale.ROOT) == normalizedPeer }
            .forEach { contact ->
                addKasiaAlias(aliases, contact.alias)
            }
        appContext?.let { context ->
            val applicationContext = context.applicationContext
            val preferences = ContactChatPreferencesStore(applicationContext).load(peerAddress)
            addKasiaAlias(aliases, preferences.lastKasiaAlias)
            addKasiaAlias(aliases, preferences.preferredCompatibleOutgoingAlias)
            preferences.legacyIncomingAliases.forEach { addKasiaAlias(aliases, it) }
            preferences.legacyOutgoingAliases.forEach { addKasiaAlias(aliases, it) }
        }
        // Keeps the first occurrence, so conversation aliases come before contact and preference
        // aliases.
        return aliases.distinct()
    }

    private fun addKasiaAlias(output: MutableList<String>, alias: String?) {
        ContextualAliasPolicy.kasiaBaseAliasOrNull(alias)?.let(output::add)
    }

    private companion object {
        /**
         * With 4090 cached ids and 10 new ones, the first 4 of the combined list are dropped.
         */
        private const val TX_ID_CACHE_LIMIT = 4096

        val peerSingleFlight = ContextualPeerSingleFlight()
    }
}
