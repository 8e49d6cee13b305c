/*
 * Answers, for one wallet root, whether protected state exists in the main database or in several
 * separate per-feature SQLite databases, and builds a protected-funds summary from them. Checks
 * against the main database go straight to its DAOs. Checks against feature databases go through
 * whenDatabaseExists, so a database that is not on disk yields false or null without being opened
 * or created. protectedFundsOverview feeds scheduled, vault, inactivity and programmable-material
 * contracts into per-kind accumulators, then adds the watch-queue and restore-journal flags. The
 * feature providers live as long as the instance and are all closed by close, while mainDatabase
 * is supplied by the caller and left open.
 */
package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.wallet.inactivity.InactivityLifecycleDatabaseProvider
import com.alnemex.android.wallet.inactivity.RoomInactivityLifecycleStore
import com.alnemex.android.wallet.ledger.PaymentLedgerDatabaseProvider
import com.alnemex.android.wallet.ledger.PaymentLedgerStore
import com.alnemex.android.wallet.ledger.PaymentValuationDatabaseProvider
import com.alnemex.android.wallet.ledger.PaymentValuationStore
import com.alnemex.android.wallet.privacy.RoomWalletPrivacyStorage
import com.alnemex.android.wallet.privacy.WalletPrivacyDatabaseProvider
import com.alnemex.android.wallet.programmablebackup.NativeProgrammableBackupLifecycleProjector
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialProductionStoreProvider
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialTemplate
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupRecipientLockedPaymentStatus
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupRestoreJournalDatabaseProvider
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupTypedLifecycle
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupWatchQueueDatabaseProvider
import com.alnemex.android.wallet.programmablebackup.RoomProgrammableBackupRestoreJournalStore
import com.alnemex.android.wallet.programmablebackup.RoomProgrammableBackupWatchQueueStore
import com.alnemex.android.wallet.scheduled.RoomScheduledPaymentSchedulerStore
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerDatabaseProvider
import com.alnemex.android.wallet.vault.RoomVaultLifecycleStore
import com.alnemex.android.wallet.vault.VaultLifecycleDatabaseProvider
import com.alnemex.android.wallet.vault.VaultLifecycleProtectedTemplatePresence
import java.io.File

internal class SqlWalletV2ProtectedStateEvidenceSource(
    context: Context,
    private val mainDatabase: AlneMexDatabase,
) : WalletV2ProtectedStateEvidenceSource, AutoCloseable {
    /**
     * Keeps the application context rather than the passed one, so holding it for the life of the
     * instance does not pin a shorter-lived context.
     */
    private val appContext = context.applicationContext
    private val privacyDatabaseProvider = WalletPrivacyDatabaseProvider()
    private val scheduledDatabaseProvider = ScheduledPaymentSchedulerDatabaseProvider()
    private val vaultDatabaseProvider = VaultLifecycleDatabaseProvider()
    private val inactivityDatabaseProvider = InactivityLifecycleDatabaseProvider()
    private val materialStoreProvider = ProgrammableBackupMaterialProductionStoreProvider()
    private val watchDatabaseProvider = ProgrammableBackupWatchQueueDatabaseProvider()
    private val restoreDatabaseProvider = ProgrammableBackupRestoreJournalDatabaseProvider()
    private val ledgerDatabaseProvider = PaymentLedgerDatabaseProvider()
    /**
     * Built through a factory, unlike the other providers, but it is still closed with them in
     * close.
     */
    private val valuationDatabaseProvider = PaymentValuationDatabaseProvider.persistentPresenceProbe()

    override suspend fun hasPaymentAddress(walletRootId: String): Boolean =
        mainDatabase.walletAddressDao().hasPaymentAddressForRoot(walletRootId)

    override suspend fun hasPaymentRequest(walletRootId: String): Boolean =
        mainDatabase.walletPaymentRequestDao().hasRequestForRoot(walletRootId)

    override suspend fun hasClusteredAddress(walletRootId: String): Boolean =
        mainDatabase.walletAddressDao().hasClusteredAddressForRoot(walletRootId)

    override suspend fun hasCommunicationReceiveState(walletRootId: String): Boolean =
        mainDatabase.walletCommunicationReceiveStateDao().hasStateForRoot(walletRootId)

    override suspend fun hasCommunicationIdentityAddress(walletRootId: String): Boolean =
        mainDatabase.walletAddressDao().hasCommunicationIdentityAddressForRoot(walletRootId)

    /**
     * A missing database makes whenDatabaseExists return null, which the elvis turns into false;
     * the other Boolean probes below follow the same pattern.
     */
    override suspend fun hasPrivacyState(walletRootId: String): Boolean = whenDatabaseExists("alnemex-wallet-privacy.db") {
        RoomWalletPrivacyStorage(privacyDatabaseProvider.get(appContext)).hasRootRows(walletRootId)
    } ?: false

    override suspend fun hasScheduledPayment(walletRootId: String): Boolean = whenDatabaseExists("alnemex-wallet-scheduled-payments-v1.db") {
        RoomScheduledPaymentSchedulerStore(scheduledDatabaseProvider.get(appContext)).hasJobs(walletRootId)
    } ?: false

    /**
     * Returns null both when the vault database is absent and when the store reports no template
     * presence (hasAny false), so callers never receive an empty presence.
     */
    override suspend fun vaultPresence(walletRootId: String): VaultLifecycleProtectedTemplatePresence? = whenDatabaseExists("alnemex-wallet-vault-lifecycle-v1.db") {
        RoomVaultLifecycleStore(vaultDatabaseProvider.get(appContext)).protectedTemplatePresence(walletRootId)
            .takeIf { presence -> presence.hasAny }
    }

    override suspend fun hasInactivityState(walletRootId: String): Boolean = whenDatabaseExists("alnemex-wallet-inactivity-lifecycle-v1.db") {
        RoomInactivityLifecycleStore(inactivityDatabaseProvider.get(appContext)).hasStates(walletRootId)
    } ?: false

    /**
     * Null means either that no material database exists or that it has no rows for this root;
     * only then is the bounded template presence read.
     */
    override suspend fun materialEvidence(walletRootId: String): WalletV2ProgrammableMaterialEvidence? =
        whenDatabaseExists("alnemex-wallet-programmable-backup-material-v1.db") {
            val store = materialStoreProvider.get(appContext)
            if (!store.hasRows(walletRootId)) {
                null
            } else {
                val presence = store.boundedTemplatePresence(walletRootId)
                WalletV2ProgrammableMaterialEvidence(
                    templates = presence.templates,
                    classificationComplete = !presence.hasUnclassifiedContracts,
                )
            }
        }

    override suspend fun hasWatchQueueState(walletRootId: String): Boolean = whenDatabaseExists("alnemex-wallet-programmable-backup-watch-queue-v1.db") {
        RoomProgrammableBackupWatchQueueStore(watchDatabaseProvider.open(appContext)).hasRows(walletRootId)
    } ?: false

    override suspend fun hasRestoreJournalState(walletRootId: String): Boolean = whenDatabaseExists("alnemex-wallet-programmable-backup-restore-journal-v1.db") {
        RoomProgrammableBackupRestoreJournalStore(restoreDatabaseProvider.open(appContext)).hasRows(walletRootId)
    } ?: false

    override suspend fun hasPaymentLedgerState(walletRootId: String): Boolean = whenDatabaseExists("alnemex-wallet-payment-ledger.db") {
        PaymentLedgerStore(ledgerDatabaseProvider.get(appContext)).hasRootRows(walletRootId)
    } ?: false

    override suspend fun hasPaymentValuationState(walletRootId: String): Boolean = whenDatabaseExists("alnemex-wallet-payment-valuation.db") {
        PaymentValuationStore(valuationDatabaseProvider.get(appContext)).hasRootRows(walletRootId)
    } ?: false

    /**
     * Each source database that is missing contributes nothing, so a fresh wallet gets every
     * category with zero counts and zero amount rather than an error.
     */
    override suspend fun protectedFundsOverview(walletRootId: String): WalletV2ProtectedFundsOverview {
        WalletV2ExperimentalActivationRecord.rootTag(walletRootId)
        // Every kind is seeded up front, so getValue below cannot miss. The LinkedHashMap keeps
        // the entries order.
        val accumulators = ProtectedFundsTemplateKind.entries.associateWithTo(
            LinkedHashMap<ProtectedFundsTemplateKind, ProtectedFundsAccumulator>(),
        ) { ProtectedFundsAccumulator() }

        whenDatabaseExists("alnemex-wallet-scheduled-payments-v1.db") {
            RoomScheduledPaymentSchedulerStore(scheduledDatabaseProvider.get(appContext))
                .programmableBackupStates(walletRootId)
        }.orEmpty().forEach { state ->
            accumulators.getValue(ProtectedFundsTemplateKind.ScheduledPayment)
                .append(active = !state.status.isTerminal, contractValue = state.contractValue)
        }

        whenDatabaseExists("alnemex-wallet-vault-lifecycle-v1.db") {
            RoomVaultLifecycleStore(vaultDatabaseProvider.get(appContext))
                .programmableBackupStates(walletRootId)
        }.orEmpty().forEach { candidate ->
            val current = candidate.current
            // Only two vault template ids are mapped. Any other id throws IllegalStateException
            // and aborts the whole overview, not just this contract.
            val kind = when (current.templateId) {
                "savings_timelock_v1" -> ProtectedFundsTemplateKind.SavingsLock
                "allowlist_vault_v1" -> ProtectedFundsTemplateKind.RecipientLock
                else -> error("Unsupported protected-funds vault template")
            }
            accumulators.getValue(kind).append(
                active = !current.status.isTerminal,
                contractValue = current.contractValue,
            )
        }

        // Each inactivity element wraps its contract state two levels deep, in
        // current.current.state.
        whenDatabaseExists("alnemex-wallet-inactivity-lifecycle-v1.db") {
            RoomInactivityLifecycleStore(inactivityDatabaseProvider.get(appContext))
                .programmableBackupStates(walletRootId)
        }.orEmpty().forEach { current ->
            accumulators.getValue(ProtectedFundsTemplateKind.InactivityProtection)
                .append(
                    active = !current.current.state.status.isTerminal,
                    contractValue = current.current.state.contractValue,
                )
        }

        // The projector runs only when the snapshot has at least one contract; an absent database
        // or an empty snapshot skips this block.
        whenDatabaseExists("alnemex-wallet-programmable-backup-material-v1.db") {
            materialStoreProvider.get(appContext).snapshot(walletRootId)
        }?.takeIf { it.contracts.isNotEmpty() }?.let { snapshot ->
            NativeProgrammableBackupLifecycleProjector().preflightAndProject(snapshot)
                .filter { it.template == ProgrammableBackupMaterialTemplate.RECIPIENT_LOCKED_PAYMENT }
                .forEach { projection ->
                    val lifecycle = projection.lifecycle as? ProgrammableBackupTypedLifecycle.RecipientLockedPayment
                        ?: error("Recipient-locked projection type mismatch")
                    // Material-based recipient-locked payments land in the same RecipientLock
                    // bucket as allowlist vaults. A payment counts as active unless its status is
                    // EXECUTED, REFUNDED or SPENT_EXTERNALLY. For example, a REFUNDED payment of
                    // 500 raises contractCount by one but adds nothing to protectedSompi.
                    accumulators.getValue(ProtectedFundsTemplateKind.RecipientLock)
                        .append(
                            active = lifecycle.state.status !in setOf(
                                ProgrammableBackupRecipientLockedPaymentStatus.EXECUTED,
                                ProgrammableBackupRecipientLockedPaymentStatus.REFUNDED,
                                ProgrammableBackupRecipientLockedPaymentStatus.SPENT_EXTERNALLY,
                            ),
                            contractValue = lifecycle.state.contractValue,
                        )
                }
        }

        // Categories are emitted in ProtectedFundsTemplateKind.entries order, one per kind,
        // whether or not any contract was found.
        val categories = ProtectedFundsTemplateKind.entries.map { kind ->
            val accumulator = accumulators.getValue(kind)
            WalletV2ProtectedFundsCategorySummary(
                kind = kind,
                contractCount = accumulator.contractCount,
                activeContractCount = accumulator.activeContractCount,
                protectedSompi = accumulator.protectedSompi,
            )
        }
        // The two flags reuse the public probes, so each one repeats its own file-existence check
        // and opens its own store.
        return WalletV2ProtectedFundsOverview(
            walletRootId = walletRootId,
            categories = categories,
            hasWatchState = hasWatchQueueState(walletRootId),
            hasRestoreState = hasRestoreJournalState(walletRootId),
        )
    }

    // Runs the operation only if the database or one of its sidecar files is already on disk,
    // so that probing never creates an empty database.
    private suspend fun <T> whenDatabaseExists(
        databaseName: String,
        operation: suspend () -> T,
    ): T? {
        // Only resolves the path under the app's database directory; nothing is created here.
        val databaseFile = appContext.getDatabasePath(databaseName)
        // The -wal and -shm names are SQLite's write-ahead-log sidecars. Any of the three files
        // existing counts as a database being present.
        return if (
            listOf(databaseFile, File("${databaseFile.path}-wal"), File("${databaseFile.path}-shm"))
                .any(File::exists)
        ) {
            // If only a sidecar exists without the main file, this throws IllegalStateException
            // instead of letting the operation open and create a fresh database.
            check(databaseFile.isFile) { "Wallet V2 database file is missing" }
            operation()
        } else {
            // Null is the signal callers map to false, an empty list or no evidence.
            null
        }
    }

    /**
     * Closes the feature providers in the reverse of their declaration order. A failing close does
     * not stop the rest, and mainDatabase is not closed here.
     */
    override fun close() {
        // Holds the first failure; any later ones are attached to it.
        var failure: Throwable? = null
        for (closeable in listOf<AutoCloseable>(
            valuationDatabaseProvider,
            ledgerDatabaseProvider,
            restoreDatabaseProvider,
            watchDatabaseProvider,
            materialStoreProvider,
            inactivityDatabaseProvider,
            vaultDatabaseProvider,
            scheduledDatabaseProvider,
            privacyDatabaseProvider,
        )) {
            try {
                closeable.close()
            } catch (e: Throwable) {
                // A later exception is recorded as suppressed on the first, so no failure is lost.
                val first = failure
                if (first != null) {
                    first.addSuppressed(e)
                } else {
                    failure = e
                }
            }
        }
        // Rethrows only after every provider has had its close attempted.
        failure?.let { throw it }
    }

    /**
     * Running totals for one template kind. The counts include every contract, but the amount
     * includes only active ones.
     */
    private class ProtectedFundsAccumulator {
        var contractCount: Int = 0
            private set
        var activeContractCount: Int = 0
            private set
        var protectedSompi: ULong = 0UL
            private set

        /**
         * For example, appending (active, 300) to an empty accumulator gives counts 1/1 and 300. A
         * further (inactive, 200) gives counts 2/1 and the amount stays 300.
         */
        fun append(active: Boolean, contractValue: Long) {
            // A negative value throws IllegalArgumentException before any counter changes, so the
            // accumulator stays consistent.
            require(contractValue >= 0L)
            contractCount++
            if (active) {
                activeContractCount++
                protectedSompi = (protectedSompi + contractValue.toULong())
                    .also { sum -> check(sum >= protectedSompi) { "Protected-funds amount overflow" } }
            }
        }
    }
}
