/*
 * Holds one vault lifecycle observation: a binding to a vault revision, two timestamps, and
 * optional fields whose presence depends on the event type. validate first checks the binding and
 * each nested value that is set. It then enforces, for each type, which optional fields must be
 * set and which must be null, so callers can rely on the event's shape once it returns.
 */
package com.alnemex.android.wallet.vault

data class VaultLifecycleEvent(
    val type: VaultLifecycleEventType,
    val binding: VaultLifecycleEventBinding,
    val occurredAtMillis: Long,
    val operation: VaultLifecycleOperation? = null,
    val consumedOutpoint: VaultLifecycleOutpoint? = null,
    val transactionId: String? = null,
    val blockHash: String? = null,
    val daaScore: Long? = null,
    val nextCheckAtMillis: Long,
    val successor: VaultLifecycleSuccessor? = null,
    val previousState: VaultLifecycleState? = null,
) {
    /**
     * Returns nothing and throws IllegalArgumentException at the first broken rule, so the codec
     * builds the event first and validates it afterwards.
     */
    fun validate() {
        binding.validate()
        require(occurredAtMillis >= 0L)
        require(nextCheckAtMillis >= 0L)
        requireNonNegative(daaScore)
        requireOptionalVaultHash(transactionId)
        requireOptionalVaultHash(blockHash)
        consumedOutpoint?.validate()
        successor?.validate()
        previousState?.validate()
        when (type) {
            VaultLifecycleEventType.ObserveUnspent -> require(
                daaScore != null &&
                    operation == null &&
                    consumedOutpoint == null &&
                    transactionId == null &&
                    blockHash == null &&
                    successor == null &&
                    previousState == null,
            )

            VaultLifecycleEventType.Reschedule -> require(
                daaScore == null &&
                    operation == null &&
                    consumedOutpoint == null &&
                    transactionId == null &&
                    blockHash == null &&
                    successor == null &&
                    previousState == null,
            )

            // Successor is the one optional field left unconstrained here, so a TransitionObserved
            // event may carry a successor or not.
            VaultLifecycleEventType.TransitionObserved -> require(
                daaScore != null &&
                    operation != null &&
                    consumedOutpoint != null &&
                    transactionId != null &&
                    blockHash != null &&
                    previousState == null,
            )

            // A Reorg reuses transactionId and blockHash for the orphaned ones and must carry
            // previousState, but never an operation or successor.
            VaultLifecycleEventType.Reorg -> require(
                daaScore != null &&
                    operation == null &&
                    consumedOutpoint == null &&
                    transactionId != null &&
                    blockHash != null &&
                    successor == null &&
                    previousState != null,
            )
        }
    }
}
