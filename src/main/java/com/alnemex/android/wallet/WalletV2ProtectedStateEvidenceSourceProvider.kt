/*
 * Hands out evidence sources for wallet protected-state checks, keeping one shared source per
 * process for the database owned by AlneMexDatabaseProvider. The shared source wraps a SQL-backed
 * source, and every read through it runs under a normal read lease from
 * WalletV2AdvancedPersistenceGate. The single binding in processBinding pairs that database with
 * its wrapper. Callers can close the wrapped source's sidecars before an exclusive restore without
 * dropping the binding.
 */
package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.wallet.vault.VaultLifecycleProtectedTemplatePresence

object WalletV2ProtectedStateEvidenceSourceProvider {
    /**
     * Volatile so the lock-free first check in sharedForDatabase sees a binding published by
     * another thread; it holds at most one database-source pair.
     */
    @Volatile
    private var processBinding: ProcessBinding? = null

    fun get(
        context: Context,
        database: AlneMexDatabase,
    ): WalletV2ProtectedStateEvidenceSource {
        // Databases not owned by AlneMexDatabaseProvider get a new source on every call, with no
        // sharing and no read lease. Only the provider-owned database reaches the process-wide
        // binding.
        if (!AlneMexDatabaseProvider.owns(database)) {
            return SqlWalletV2ProtectedStateEvidenceSource(context.applicationContext, database)
        }
        return sharedForDatabase(database) {
            ProcessSharedEvidenceSource(SqlWalletV2ProtectedStateEvidenceSource(context.applicationContext, database))
        }
    }

    // Double-checked: reuse the process-wide source while it is bound to the same database.
    private fun sharedForDatabase(
        database: AlneMexDatabase,
        create: () -> ProcessSharedEvidenceSource,
    ): WalletV2ProtectedStateEvidenceSource {
        processBinding?.takeIf { it.database === database }?.let { return it.source }
        synchronized(this) {
            // Rechecked under the lock so two threads racing for the same database cannot both
            // build a source.
            processBinding?.takeIf { it.database === database }?.let { return it.source }
            // Binding a different database replaces the previous pair; the replaced source is not
            // closed here.
            return create().also { processBinding = ProcessBinding(database, it) }
        }
    }

    /**
     * If the database is already bound, the existing source is returned and the given source is
     * ignored.
     */
    internal fun shareForTesting(
        database: AlneMexDatabase,
        source: WalletV2ProtectedStateEvidenceSource,
    ): WalletV2ProtectedStateEvidenceSource = sharedForDatabase(database) { ProcessSharedEvidenceSource(source) }

    internal fun resetForTesting(database: AlneMexDatabase) {
        synchronized(this) {
            // Clears only when bound to this exact instance, so another database's binding
            // survives.
            if (processBinding?.database === database) processBinding = null
        }
    }

    fun closeProcessSidecarsForExclusiveRestore() {
        // Reads the binding without locking; with no binding nothing happens. The delegate is
        // closed only if it implements AutoCloseable, and the binding stays, so later get calls
        // still return this wrapper.
        processBinding?.source?.closeSidecars()
    }

    private class ProcessSharedEvidenceSource(private val delegate: WalletV2ProtectedStateEvidenceSource) : WalletV2ProtectedStateEvidenceSource {
        /**
         * The block receives the delegate rather than this wrapper, so queries made inside it
         * share one lease instead of each taking another.
         */
        override suspend fun <T> withReadSession(block: suspend (WalletV2ProtectedStateEvidenceSource) -> T): T =
            WalletV2AdvancedPersistenceGate.withNormalReadLease { block(delegate) }

        fun closeSidecars() {
            (delegate as? AutoCloseable)?.close()
        }

        /**
         * Each single query opens its own session, so two consecutive calls run under two separate
         * leases.
         */
        override suspend fun hasPaymentAddress(walletRootId: String): Boolean = withReadSession { it.hasPaymentAddress(walletRootId) }
        override suspend fun hasPaymentRequest(walletRootId: String): Boolean = withReadSession { it.hasPaymentRequest(walletRootId) }
        override suspend fun hasClusteredAddress(walletRootId: String): Boolean = withReadSession { it.hasClusteredAddress(walletRootId) }
        override suspend fun hasCommunicationReceiveState(walletRootId: String): Boolean = withReadSession { it.hasCommunicationReceiveState(walletRootId) }
        override suspend fun hasCommunicationIdentityAddress(walletRootId: String): Boolean = withReadSession { it.hasCommunicationIdentityAddress(walletRootId) }
        override suspend fun hasPrivacyState(walletRootId: String): Boolean = withReadSession { it.hasPrivacyState(walletRootId) }
        override suspend fun hasScheduledPayment(walletRootId: String): Boolean = withReadSession { it.hasScheduledPayment(walletRootId) }
        override suspend fun vaultPresence(walletRootId: String): VaultLifecycleProtectedTemplatePresence? = withReadSession { it.vaultPresence(walletRootId) }
        override suspend fun hasInactivityState(walletRootId: String): Boolean = withReadSession { it.hasInactivityState(walletRootId) }
        override suspend fun materialEvidence(walletRootId: String): WalletV2ProgrammableMaterialEvidence? = withReadSession { it.materialEvidence(walletRootId) }
        override suspend fun hasWatchQueueState(walletRootId: String): Boolean = withReadSession { it.hasWatchQueueState(walletRootId) }
        override suspend fun hasRestoreJournalState(walletRootId: String): Boolean = withReadSession { it.hasRestoreJournalState(walletRootId) }
        override suspend fun hasPaymentLedgerState(walletRootId: String): Boolean = withReadSession { it.hasPaymentLedgerState(walletRootId) }
        override suspend fun hasPaymentValuationState(walletRootId: String): Boolean = withReadSession { it.hasPaymentValuationState(walletRootId) }
        override suspend fun protectedFundsOverview(walletRootId: String): WalletV2ProtectedFundsOverview? =
            withReadSession { it.protectedFundsOverview(walletRootId) }
    }

    /**
     * Lookups compare the database field by identity, not through this data class's equals.
     */
    private data class ProcessBinding(val database: AlneMexDatabase, val source: ProcessSharedEvidenceSource)
}
