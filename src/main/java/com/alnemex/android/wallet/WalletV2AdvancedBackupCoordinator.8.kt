package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityBackupSnapshot

internal class WalletV2AdvancedBackupCoordinator(
    private val afterIdentityPersistForTesting: suspend () -> Unit = {},
) {
    /**
     * Applies a backup to the stores, rolls the stores back when applying fails,
     * and checks that the stored state matches the backup.
     */
    inner class WalletV2AdvancedRestoreTransaction internal constructor(
        private val stores: AdvancedStores,
        private val postimageByRoot: Map<String, WalletV2AdvancedBackup>,
        private val identityPostimage: WalletIdentityBackupSnapshot,
    ) {
        private var applied = false
        private var closed = false

        suspend fun apply() {
            // Single use: a second apply, or one after rollback or abandonment, fails here.
            check(!closed && !applied)
            try {
                for (backup in postimageByRoot.values) {
                    stores.ledger.replaceBackupSnapshot(backup.paymentLedger.toSnapshot())
                }
                for (backup in postimageByRoot.values) {
                    stores.valuation.replaceBackupSnapshot(backup.paymentValuation.toSnapshot())
                }
                stores.identity.replaceBackupSnapshot(identityPostimage)
                // Runs after identity is stored but before programmable protection, so a test can
                // fail the restore midway.
                afterIdentityPersistForTesting()
                for (backup in postimageByRoot.values) {
                    applyProgrammable(stores, backup.programmableProtection)
                }
                // Verification sits inside the try, so a mismatch also rolls the stores back.
                requireExactPostimage()
                applied = true
            } catch (thrown: Throwable) {
                // The original failure is rethrown, and rollback failures are attached to it
                // instead of replacing it.
                rollbackInto(thrown)
                close()
                throw thrown
            }
        }

        suspend fun rollback() {
            if (closed) return
            // Carrier for rollback failures; thrown only if one was attached.
            val error = IllegalStateException("wallet_v2_advanced_restore_rollback")
            rollbackInto(error)
            close()
            // Rollback failures are attached as suppressed exceptions.
            error.suppressed.firstOrNull()?.let { cleanupFailure -> throw error }
        }

        fun complete() {
            check(applied)
            close()
        }

        /** Test-only: closes the transaction without rolling back. */
        internal fun abandonAfterSimulatedProcessDeathForTesting() {
            close()
        }

        /** Requires the stores to hold exactly the restored backup state. */
        private suspend fun requireExactPostimage() {
            for (backup in postimageByRoot.values) {
                require(stores.ledger.backupSnapshot(backup.walletRootId) == backup.paymentLedger.toSnapshot())
                require(stores.valuation.backupSnapshot(backup.walletRootId) == backup.paymentValuation.toSnapshot())
                requireProgrammablePostimage(stores, backup.programmableProtection)
            }
            // Identity is compared with its normalized form, not the raw postimage.
            require(stores.identity.backupSnapshot() == normalizedIdentity(identityPostimage))
        }

    }

}
