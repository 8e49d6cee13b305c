package com.alnemex.android.wallet

import android.content.Context

import com.alnemex.android.wallet.identity.RoomWalletIdentityStorage
import com.alnemex.android.wallet.identity.WalletIdentityBackupSnapshot
import com.alnemex.android.wallet.identity.WalletIdentityDatabase
import com.alnemex.android.wallet.identity.WalletIdentityDatabaseProvider
import com.alnemex.android.wallet.inactivity.InactivityLifecycleDatabase
import com.alnemex.android.wallet.inactivity.InactivityLifecycleDatabaseProvider
import com.alnemex.android.wallet.inactivity.RoomInactivityLifecycleStore
import com.alnemex.android.wallet.ledger.PaymentLedgerDatabase
import com.alnemex.android.wallet.ledger.PaymentLedgerDatabaseProvider
import com.alnemex.android.wallet.ledger.PaymentLedgerStore
import com.alnemex.android.wallet.ledger.PaymentValuationDatabase
import com.alnemex.android.wallet.ledger.PaymentValuationDatabaseProvider
import com.alnemex.android.wallet.ledger.PaymentValuationStore
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestorePlanner
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialDatabase
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialDatabaseProvider
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialProductionStoreProvider
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupRestoreCoordinator
import com.alnemex.android.wallet.programmablebackup.RoomProgrammableBackupMaterialStore
import com.alnemex.android.wallet.scheduled.RoomScheduledPaymentSchedulerStore
import com.alnemex.android.wallet.scheduled.ScheduledPaymentExecutorCoordinator
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerDatabase
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerDatabaseProvider
import com.alnemex.android.wallet.vault.RoomVaultLifecycleStore
import com.alnemex.android.wallet.vault.VaultLifecycleDatabase
import com.alnemex.android.wallet.vault.VaultLifecycleDatabaseProvider
import java.io.IOException

/**
 * Holds the lease flag and application context used to build the restore stores and transactions.
 */
internal class WalletV2AdvancedBackupCoordinator(
    private val usesExclusivePersistenceLease: Boolean,
    private val appContext: Context,
) {
    /**
     * Opens the seven advanced-wallet databases on demand and exposes a store over each. Closing
     * it closes every provider, opened or not.
     */
    class AdvancedStores(
        context: Context,
        private val usesExclusivePersistenceLease: Boolean = false,
    ) : AutoCloseable {
        /**
         * Keeps the application context so these stores do not hold on to a short-lived context
         * passed in.
         */
        private val appContext = context.applicationContext
        private val ledgerProvider = PaymentLedgerDatabaseProvider()
        private val valuationProvider = PaymentValuationDatabaseProvider()
        private val identityProvider = WalletIdentityDatabaseProvider()
        private val materialDatabaseProvider = ProgrammableBackupMaterialDatabaseProvider()
        /**
         * The material store opens through the same gate and database name as materialDatabase, so
         * it takes the restore lease too when one is in use.
         */
        private val materialProvider = ProgrammableBackupMaterialProductionStoreProvider(
            materialDatabaseProvider
        ) { open -> openParticipant("alnemex-wallet-programmable-backup-material-v1.db", open) }
        private val scheduledProvider = ScheduledPaymentSchedulerDatabaseProvider()
        private val vaultProvider = VaultLifecycleDatabaseProvider()
        private val inactivityProvider = InactivityLifecycleDatabaseProvider()
        /**
         * Lazy, so a database is opened only when first touched. capturePersistentPostimage
         * touches all seven at once.
         */
        private val ledgerDatabase: PaymentLedgerDatabase by lazy {
            openParticipant("alnemex-wallet-payment-ledger.db") {
                ledgerProvider.get(appContext)
            }
        }
        private val valuationDatabase: PaymentValuationDatabase by lazy {
            openParticipant("alnemex-wallet-payment-valuation.db") {
                valuationProvider.get(appContext)
            }
        }
        private val identityDatabase: WalletIdentityDatabase by lazy {
            openParticipant("alnemex-wallet-identity-v1.db") { identityProvider.get(appContext) }
        }
        private val materialDatabase: ProgrammableBackupMaterialDatabase by lazy {
            openParticipant("alnemex-wallet-programmable-backup-material-v1.db") {
                materialDatabaseProvider.get(appContext)
            }
        }
        private val scheduledDatabase: ScheduledPaymentSchedulerDatabase by lazy {
            openParticipant("alnemex-wallet-scheduled-payments-v1.db") {
                scheduledProvider.get(appContext)
            }
        }
        private val vaultDatabase: VaultLifecycleDatabase by lazy {
            openParticipant("alnemex-wallet-vault-lifecycle-v1.db") { vaultProvider.get(appContext) }
        }
        private val inactivityDatabase: InactivityLifecycleDatabase by lazy {
            openParticipant("alnemex-wallet-inactivity-lifecycle-v1.db") {
                inactivityProvider.get(appContext)
            }
        }
        val ledger: PaymentLedgerStore by lazy { PaymentLedgerStore(ledgerDatabase) }
        val valuation: PaymentValuationStore by lazy { PaymentValuationStore(valuationDatabase) }
        val identity: RoomWalletIdentityStorage by lazy { RoomWalletIdentityStorage(identityDatabase) }
        val material: RoomProgrammableBackupMaterialStore by lazy { materialProvider.get(appContext) }
        val scheduled: RoomScheduledPaymentSchedulerStore by lazy { RoomScheduledPaymentSchedulerStore(scheduledDatabase) }
        val vault: RoomVaultLifecycleStore by lazy { RoomVaultLifecycleStore(vaultDatabase) }
        val inactivity: RoomInactivityLifecycleStore by lazy { RoomInactivityLifecycleStore(inactivityDatabase) }
        /**
         * The feature flags are positional. Only the 1st, 17th and 19th of the 23 are true, so
         * their order must match the constructor's parameters.
         */
        val scheduledExecutor: ScheduledPaymentExecutorCoordinator by lazy {
            ScheduledPaymentExecutorCoordinator(
                storage = scheduled,
                featureConfiguration = WalletV2FeatureConfiguration(
                    true, false, false, false, false, false, false, false, false, false, false, false,
                    false, false, false, false, true, false, true, false, false, false, false,
                ),
            )
        }
        /**
         * The planner and the coordinator get the same scheduled, vault and inactivity instances,
         * so planning and applying act on one set of stores.
         */
        val programmableRestore: ProgrammableBackupRestoreCoordinator by lazy {
            ProgrammableBackupRestoreCoordinator(
                storage = material,
                planner = ProgrammableBackupLifecycleRestorePlanner(scheduled, vault, inactivity),
                scheduledStorage = scheduled,
                vaultStorage = vault,
                inactivityStorage = inactivity,
            )
        }

        // Opens a participant database under the restore lease when exclusive persistence is in use.
        private fun <T> openParticipant(databaseName: String, block: () -> T): T = if (usesExclusivePersistenceLease) {
            WalletV2AdvancedPersistenceGate.withRestoreParticipantOpen(databaseName, block)
        } else {
            block()
        }

        @Throws(IOException::class)
        fun capturePersistentPostimage(): WalletV2AdvancedPersistentImage {
            // A linked map keeps this insertion order, so participants always appear in the image
            // in this fixed order.
            val participants = linkedMapOf(
                "alnemex-wallet-payment-ledger.db" to ledgerDatabase,
                "alnemex-wallet-payment-valuation.db" to valuationDatabase,
                "alnemex-wallet-identity-v1.db" to identityDatabase,
                "alnemex-wallet-programmable-backup-material-v1.db" to
                    materialDatabase,
                "alnemex-wallet-scheduled-payments-v1.db" to scheduledDatabase,
                "alnemex-wallet-vault-lifecycle-v1.db" to vaultDatabase,
                "alnemex-wallet-inactivity-lifecycle-v1.db" to inactivityDatabase,
            )
            // Every participant is reported as opened because reading its lazy property above
            // opened it. An IOException from any checkpoint aborts the whole capture, and no
            // partial image is returned.
            return WalletV2AdvancedPersistentImage(
                participants = participants.map { (sourceName, database) ->
                    WalletV2AdvancedPersistentParticipantImage(
                        sourceName = sourceName,
                        opened = true,
                        checkpointedFiles = checkpointAndCaptureDatabasePackage(
                            context = appContext,
                            sourceName = sourceName,
                            database = database,
                        ),
                    )
                },
            )
        }

        /**
         * Providers close in the reverse of their declaration order. If one close throws, the
         * providers after it are not closed.
         */
        override fun close() {
            inactivityProvider.close()
            vaultProvider.close()
            scheduledProvider.close()
            materialProvider.close()
            identityProvider.close()
            valuationProvider.close()
            ledgerProvider.close()
        }
    }

    /**
     * Advanced backups keyed by root, alongside two identity snapshots.
     */
    private data class CollectedAdvanced(
        val advancedByRoot: Map<String, WalletV2AdvancedBackup>,
        val identityGlobal: WalletIdentityBackupSnapshot,
        val identityRawPreimage: WalletIdentityBackupSnapshot,
    )

    /**
     * An inner class, so each transaction holds a reference to its coordinator. It pairs each
     * root's preimage with its postimage, and the identity snapshots the same way.
     */
    inner class WalletV2AdvancedRestoreTransaction(
        private val stores: AdvancedStores,
        private val preimageByRoot: Map<String, WalletV2AdvancedBackup>,
        private val identityPreimage: WalletIdentityBackupSnapshot,
        private val postimageByRoot: Map<String, WalletV2AdvancedBackup>,
        private val identityPostimage: WalletIdentityBackupSnapshot,
    ) {
        private var applied = false
        private var closed = false

        @Throws(IOException::class)
        fun capturePersistentPostimage(): WalletV2AdvancedPersistentImage {
            // A postimage may be captured only after apply and before close. Otherwise check
            // throws IllegalStateException.
            check(!closed && applied)
            return stores.capturePersistentPostimage()
        }
    }
}
