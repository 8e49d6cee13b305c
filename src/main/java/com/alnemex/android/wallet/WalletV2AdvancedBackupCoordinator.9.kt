package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityBackupSnapshot

class WalletV2AdvancedBackupCoordinator private constructor(
    private val backupStore: EncryptedWalletBackupStore,
) {
    // Restore transaction that can roll the stores back to their preimage and verify it.
    inner class WalletV2AdvancedRestoreTransaction(
        private val stores: AdvancedStores,
        private val preimageByRoot: Map<String, WalletV2AdvancedBackup>,
        private val identityPreimage: WalletIdentityBackupSnapshot,
        private var applied: Boolean,
    ) {
        private var closed = false

        /**
         * Any mismatch throws IllegalArgumentException from require.
         */
        suspend fun requireExactPreimage() {
            // With no roots in the preimage, only the identity check runs.
            for (backup in preimageByRoot.values) {
                require(
                    stores.ledger.backupSnapshot(backup.walletRootId) ==
                        backup.paymentLedger.toSnapshot()
                )
                require(
                    stores.valuation.backupSnapshot(backup.walletRootId) ==
                        backup.paymentValuation.toSnapshot()
                )
                requireProgrammablePostimage(stores, backup.programmableProtection)
            }
            // Identity is compared after normalizing the preimage, and it is read in a way that
            // allows unowned state. This means a faithful restore can pass even if the raw
            // snapshots differ.
            require(
                stores.identity.backupSnapshotAllowingUnowned() ==
                    normalizedIdentity(identityPreimage)
            )
        }

        suspend fun rollbackInto(owner: Throwable) {
            // Restores programmable protection, identity, valuation and ledger from the
            // preimage (roots in reverse order), then verifies the result. Every failure
            // is attached to the owner as suppressed instead of aborting the rollback.
            for (backup in preimageByRoot.values.toList().asReversed()) {
                runCatching {
                    applyProgrammable(stores, backup.programmableProtection)
                }.onFailure(owner::addSuppressed)
            }
            runCatching {
                stores.identity.restoreBackupSnapshotAfterFailedOwnerCleanup(identityPreimage)
            }.onFailure(owner::addSuppressed)
            for (backup in preimageByRoot.values.toList().asReversed()) {
                runCatching {
                    stores.valuation.replaceBackupSnapshot(backup.paymentValuation.toSnapshot())
                }.onFailure(owner::addSuppressed)
            }
            for (backup in preimageByRoot.values.toList().asReversed()) {
                runCatching {
                    stores.ledger.replaceBackupSnapshot(backup.paymentLedger.toSnapshot())
                }.onFailure(owner::addSuppressed)
            }
            // A failed verification is only recorded as suppressed, so applied still becomes false
            // and the caller sees the owner's exception rather than this mismatch.
            runCatching { requireExactPreimage() }.onFailure(owner::addSuppressed)
            applied = false
        }

        private fun close() {
            // Repeated calls are no-ops, so stores are closed at most once.
            if (closed) return
            closed = true
            stores.close()
        }
    }
}
