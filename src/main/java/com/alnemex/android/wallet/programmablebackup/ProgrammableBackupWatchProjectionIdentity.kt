/*
 * Holds the fields that tie a watch projection to a wallet, contract, service, plan and network;
 * isValid checks their formats, and fromEntry copies them from a queue entry.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupWatchProjectionIdentity(
    val walletRootId: String,
    val contractId: String,
    val serviceId: String,
    val planId: String,
    val planSequence: Long,
    val planSha256: String,
    val network: String
) {
    fun isValid(): Boolean {
        return ProgrammableBackupWatchtowerMobileCodec.isLowerHex(contractId, 32) &&
            ProgrammableBackupWatchtowerMobileCodec.isServiceId(serviceId) &&
            ProgrammableBackupWatchtowerMobileCodec.isLowerHex(planId, 32) &&
            planSequence > 0L &&
            ProgrammableBackupWatchtowerMobileCodec.isLowerHex(planSha256, 32) &&
            network in ProgrammableBackupWatchtowerMobileCodec.Networks &&
            try {
                ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
                true
            } catch (e: Exception) {
                false
            }
    }

    companion object {
        fun fromEntry(
            entry: ProgrammableBackupWatchQueueEntry
        ): ProgrammableBackupWatchProjectionIdentity {
            return ProgrammableBackupWatchProjectionIdentity(
                walletRootId = entry.identity.walletRootId,
                contractId = entry.identity.contractId,
                serviceId = entry.identity.serviceId,
                planId = entry.identity.planId,
                planSequence = entry.identity.planSequence,
                planSha256 = entry.identity.planSha256,
                network = entry.seed.binding.network
            )
        }
    }
}
