package com.alnemex.android.wallet.programmablebackup

/** The registered watch plan that status and receipt requests name and bind their replies to. */
data class ProgrammableBackupWatchtowerMobilePlan(
    val serviceId: String,
    val planId: String,
    val sequence: Long,
    val planSha256: String,
    val network: String,
    val statusCapabilityPreimageBase64Url: String,
) {
    override fun toString(): String =
        "ProgrammableBackupWatchtowerMobilePlan(serviceId=$serviceId, planId=$planId, sequence=$sequence, network=$network)"
}
