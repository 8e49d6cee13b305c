/*
 * Describes a pending or settled lifecycle operation on a vault contract outpoint, tied to an
 * expected revision and state hash; validate checks every field, the order of its timestamps and
 * the rules for each status together.
 */
package com.alnemex.android.wallet.inactivity

data class InactivityLifecycleIntent(
    val walletRootId: String,
    val vaultId: String,
    val intentId: String,
    val expectedRevision: Long,
    val expectedStateHash: String,
    val operation: InactivityLifecycleOperation,
    val contractOutpoint: InactivityContractOutpoint,
    val candidateTransactionId: String?,
    val generation: Long,
    val status: InactivityIntentStatus,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val resolvedAtMillis: Long?,
) {
    fun validate() {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        requireInactivityIdentifier(intentId)
        // An intent may carry any operation except EXTERNAL_SPEND.
        require(operation != InactivityLifecycleOperation.EXTERNAL_SPEND)
        require(expectedRevision > 0)
        requireInactivityHash(expectedStateHash)
        contractOutpoint.validate()
        requireOptionalInactivityHash(candidateTransactionId)
        requireNonNegative(generation)
        requireNonNegative(createdAtMillis)
        requireNonNegative(updatedAtMillis)
        // Timestamps must not go backwards: for example createdAtMillis 1000 with updatedAtMillis
        // 900 fails.
        require(updatedAtMillis >= createdAtMillis)
        requireOptionalNonNegative(resolvedAtMillis)
        // resolvedAtMillis is compared to creation, not to updatedAtMillis, so it may come before
        // the last update.
        require(resolvedAtMillis == null || resolvedAtMillis >= createdAtMillis)
        // Only pending intents may be unresolved; an observed one also needs its candidate transaction.
        when (status) {
            InactivityIntentStatus.PENDING -> require(resolvedAtMillis == null)
            InactivityIntentStatus.OBSERVED -> {
                require(candidateTransactionId != null)
                require(resolvedAtMillis != null)
            }
            // Superseded and cancelled intents need a resolution time but may lack a candidate
            // transaction.
            InactivityIntentStatus.SUPERSEDED,
            InactivityIntentStatus.CANCELLED,
            -> require(resolvedAtMillis != null)
        }
    }
}
