/*
 * Records which owner a Fast message id belongs to, and checks that record against a finalization
 * handoff field by field.
 */
package com.alnemex.android.fast

/**
 * Which local owner a Fast message id belongs to, recorded when its finalization handoff is
 * prepared.
 */
data class FastLocalMessageOwnerProvenance(
    val fastMessageId: String,
    val authority: FastLocalFinalizationAuthority,
    val wireSenderAddress: String,
    val wireRecipientAddress: String,
    val transientControl: Boolean,
    val recordedAtMillis: Long,
) {
    /**
     * Every field must equal its handoff counterpart. recordedAtMillis is compared with the
     * handoff's createdAtMillis, so a provenance recorded at another time does not match.
     */
    fun matches(handoff: FastLocalFinalizationHandoff): Boolean =
        fastMessageId == handoff.fastMessageId &&
            authority == handoff.authority &&
            wireSenderAddress == handoff.wireSenderAddress &&
            wireRecipientAddress == handoff.wireRecipientAddress &&
            transientControl == handoff.transientControl &&
            recordedAtMillis == handoff.createdAtMillis

    fun sameIdentity(other: FastLocalMessageOwnerProvenance): Boolean = this == other
}
