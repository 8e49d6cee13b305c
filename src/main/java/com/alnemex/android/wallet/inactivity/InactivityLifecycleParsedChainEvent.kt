/*
 * Holds one lifecycle event read from the chain and rejects inconsistent ones. Validation runs in
 * two passes: each present value is checked on its own first, then the event type, and for
 * transitions the operation, decide which fields must be set, absent or ordered in time. Failed
 * require checks throw IllegalArgumentException.
 */
package com.alnemex.android.wallet.inactivity

/**
 * Lifecycle event parsed from the chain. [validate] checks which optional fields each event type must or must not carry.
 */
data class InactivityLifecycleParsedChainEvent(
    val type: InactivityLifecycleEventType,
    val binding: InactivityLifecycleEventBinding,
    val occurredAtMillis: Long,
    val nextCheckAtMillis: Long,
    val operation: InactivityLifecycleOperation? = null,
    val consumedOutpoint: InactivityContractOutpoint? = null,
    val transactionId: String? = null,
    val blockHash: String? = null,
    val observedDaaScore: Long? = null,
    val successor: InactivityLifecycleSuccessor? = null,
    val executorBounty: Long? = null,
    val previousState: InactivityLifecycleDecodedState? = null,
) {
    /**
     * Nested objects are validated only when present, so a null optional is never an error here;
     * whether it is allowed is decided by the type checks below.
     */
    fun validate() {
        binding.validate()
        occurredAtMillis.requireNonNegative()
        nextCheckAtMillis.requireNonNegative()
        observedDaaScore.requireOptionalNonNegative()
        executorBounty.requireOptionalNonNegative()
        transactionId.requireOptionalInactivityHash()
        blockHash.requireOptionalInactivityHash()
        consumedOutpoint?.validate()
        successor?.validate()
        previousState?.validate()

        // Each branch is a single require over the whole field set, so a failure does not say
        // which field was wrong. Where ordering applies, occurred 1000 with next 1000 passes and
        // next 999 fails.
        when (type) {
            InactivityLifecycleEventType.OBSERVE_UNSPENT -> require(
                observedDaaScore != null &&
                    nextCheckAtMillis >= occurredAtMillis &&
                    operation == null &&
                    consumedOutpoint == null &&
                    transactionId == null &&
                    blockHash == null &&
                    successor == null &&
                    executorBounty == null &&
                    previousState == null
            )
            // Reschedule is the only type where every optional field, including observedDaaScore,
            // must be null.
            InactivityLifecycleEventType.RESCHEDULE -> require(
                nextCheckAtMillis >= occurredAtMillis &&
                    observedDaaScore == null &&
                    operation == null &&
                    consumedOutpoint == null &&
                    transactionId == null &&
                    blockHash == null &&
                    successor == null &&
                    executorBounty == null &&
                    previousState == null
            )
            InactivityLifecycleEventType.TRANSITION_OBSERVED -> {
                // Transitions never carry previousState, which separates them from reorg events.
                require(
                    operation != null &&
                        consumedOutpoint != null &&
                        transactionId != null &&
                        blockHash != null &&
                        observedDaaScore != null &&
                        previousState == null
                )
                // The spending transaction must differ from the consumed outpoint's own
                // transaction id.
                require(transactionId != consumedOutpoint.transactionId)
                when (operation) {
                    // Refresh is the only operation that needs a successor and a next check at or
                    // after occurredAtMillis.
                    InactivityLifecycleOperation.REFRESH -> require(
                        successor != null &&
                            executorBounty == null &&
                            nextCheckAtMillis >= occurredAtMillis
                    )
                    // These require nextCheckAtMillis to be exactly 0, not just any earlier time.
                    InactivityLifecycleOperation.CANCEL,
                    InactivityLifecycleOperation.EXTERNAL_SPEND -> require(
                        successor == null &&
                            executorBounty == null &&
                            nextCheckAtMillis == 0L
                    )
                    // Recovery differs from cancel only in requiring executorBounty.
                    InactivityLifecycleOperation.RECOVERY -> require(
                        successor == null &&
                            executorBounty != null &&
                            nextCheckAtMillis == 0L
                    )
                }
            }
            // Reorg needs previousState plus transaction, block and score, but no operation or
            // outpoint.
            InactivityLifecycleEventType.REORG -> require(
                transactionId != null &&
                    blockHash != null &&
                    observedDaaScore != null &&
                    nextCheckAtMillis >= occurredAtMillis &&
                    previousState != null &&
                    operation == null &&
                    consumedOutpoint == null &&
                    successor == null &&
                    executorBounty == null
            )
        }
    }
}
