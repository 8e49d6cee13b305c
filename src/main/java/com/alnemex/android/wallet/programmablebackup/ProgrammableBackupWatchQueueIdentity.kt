/*
 * Identifies one queued plan by six fields; as a data class, its equality and hashing use all six.
 */
package com.alnemex.android.wallet.programmablebackup

/** Identity of one queued plan. */
data class ProgrammableBackupWatchQueueIdentity(
    val walletRootId: String,
    val contractId: String,
    val serviceId: String,
    val planId: String,
    val planSequence: Long,
    val planSha256: String,
) {
    /**
     * Writes all six fields explicitly, in declaration order.
     */
    override fun toString(): String =
        "ProgrammableBackupWatchQueueIdentity(" +
            "walletRootId=$walletRootId, contractId=$contractId, serviceId=$serviceId, " +
            "planId=$planId, planSequence=$planSequence, planSha256=$planSha256)"
}
