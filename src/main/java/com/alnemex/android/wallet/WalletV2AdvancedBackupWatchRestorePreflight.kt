/*
 * Checks, before a watch restore, that no programmable protection backup needs watchtower
 * reprojection. Each bundle's canonical JSON is encoded as UTF-8 bytes and decoded into its native
 * material form. The first bundle whose snapshot holds any contract with a non-null registration
 * makes the check throw. An empty collection, or backups with no bundles, passes.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialNativeJson

object WalletV2AdvancedBackupWatchRestorePreflight {
    fun requireSupported(values: Collection<WalletV2ProgrammableProtectionBackup>) {
        values.forEach { backup ->
            backup.bundles.forEach { bundle ->
                val bundleForm =
                    ProgrammableBackupMaterialNativeJson.decode(
                        bundle.canonicalBundleJson.toByteArray(Charsets.UTF_8),
                    )
                // A bundle whose snapshot has no contracts yields false here and passes the check.
                val reprojectionRequired = bundleForm.snapshot.contracts.any { contract ->
                    contract.watchtowerRegistrationCanonicalJson != null
                }
                requireAuthorizedReprojection(reprojectionRequired)
            }
        }
    }

    // A bundle carrying a watchtower registration cannot be restored here.
    internal fun requireAuthorizedReprojection(hasSeededRegistration: Boolean) {
        // check throws IllegalStateException, and the message is the error key callers see.
        check(!hasSeededRegistration) {
            "backup_wallet_v2_watch_reprojection_unavailable"
        }
    }
}
