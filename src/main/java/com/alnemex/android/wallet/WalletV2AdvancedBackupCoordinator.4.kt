package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.wallet.identity.RoomWalletIdentityStorage
import com.alnemex.android.wallet.identity.WalletIdentityBackupSnapshot
import com.alnemex.android.wallet.identity.WalletIdentityDatabaseProvider
import com.alnemex.android.wallet.ledger.PaymentLedgerDatabaseProvider
import com.alnemex.android.wallet.ledger.PaymentLedgerStore
import com.alnemex.android.wallet.ledger.PaymentValuationDatabaseProvider
import com.alnemex.android.wallet.ledger.PaymentValuationStore
import kotlinx.coroutines.sync.Mutex

class WalletV2AdvancedBackupCoordinator(
    context: Context,
    private val backupMutex: Mutex = Mutex(),
    private val contactPinsRepository: ContactPinsRepository? = null,
) {
    private val appContext = context.applicationContext

    // Replays the postimage backups into in-memory stores and checks that reading
    // them back yields the same snapshots.
    private suspend fun preflightPostimages(
        postimages: Map<String, WalletV2AdvancedBackup>,
        identityPostimage: WalletIdentityBackupSnapshot,
    ) {
        // 1. Validate ledger and valuation in-memory
        for (backup in postimages.values) {
            // Each backup gets its own fresh in-memory database, closed by use, so rows from one
            // backup cannot affect the next check and the on-device databases are never written.
            PaymentLedgerDatabaseProvider.inMemory().use { ledgerDb ->
                val store = PaymentLedgerStore(ledgerDb.get(appContext))
                store.replaceBackupSnapshot(backup.paymentLedger.toSnapshot())
                val exported = store.backupSnapshot(backup.walletRootId)
                // require throws IllegalArgumentException when the export differs from what was
                // written, stopping the preflight before any later store is checked.
                require(exported == backup.paymentLedger.toSnapshot())
            }

            PaymentValuationDatabaseProvider.inMemory().use { valuationDb ->
                val store = PaymentValuationStore(valuationDb.get(appContext))
                store.replaceBackupSnapshot(backup.paymentValuation.toSnapshot())
                val exported = store.backupSnapshot(backup.walletRootId)
                require(exported == backup.paymentValuation.toSnapshot())
            }
        }

        // 2. Validate shared identity in-memory
        WalletIdentityDatabaseProvider.inMemory().use { identityDb ->
            val storage = RoomWalletIdentityStorage(identityDb.get(appContext))
            storage.replaceBackupSnapshot(identityPostimage)
            val exported = storage.backupSnapshot()
            // The round trip is compared with normalizedIdentity of the postimage rather than the
            // postimage itself.
            require(exported == normalizedIdentity(identityPostimage))
        }
    }

    private suspend fun runCatchingName(
        name: String,
        block: () -> Unit,
    ): WalletV2BackupRestoreResult? {
        return try {
            block()
            // Null means the block passed; any non-null value is the failure to report.
            null
        } catch (error: WalletV2AdvancedBackupException) {
            // Only the exception class name is logged, never its message.
            WalletV2Diagnostics.error(appContext, "WalletV2 advanced backup PREFLIGHT_FAILED $name: ${error.javaClass.simpleName}")
            val kind =
                when (error) {
                    is WalletV2AdvancedBackupException.BackupVersionUnsupported -> WalletV2BackupRestoreErrorKind.BACKUP_VERSION_UNSUPPORTED
                    is WalletV2AdvancedBackupException.DuplicatePubkey -> WalletV2BackupRestoreErrorKind.DUPLICATE_IDENTITY
                    is WalletV2AdvancedBackupException.DuplicateNormalizedName -> WalletV2BackupRestoreErrorKind.DUPLICATE_IDENTITY
                    is WalletV2AdvancedBackupException.DuplicateLocalId -> WalletV2BackupRestoreErrorKind.DUPLICATE_IDENTITY
                    else -> WalletV2BackupRestoreErrorKind.PREFLIGHT_FAILED
                }
            WalletV2BackupRestoreResult.Failure(kind)
        } catch (error: Exception) {
            WalletV2Diagnostics.error(appContext, "WalletV2 advanced backup PREFLIGHT_FAILED $name: ${error.javaClass.simpleName}")
            WalletV2BackupRestoreResult.Failure(WalletV2BackupRestoreErrorKind.PREFLIGHT_FAILED)
        }
    }

}
