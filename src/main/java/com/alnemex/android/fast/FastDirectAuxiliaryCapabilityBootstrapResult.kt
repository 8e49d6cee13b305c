/*
 * Pairs a bootstrap outcome with the fast message id that carried it, if any.
 */
package com.alnemex.android.fast

data class FastDirectAuxiliaryCapabilityBootstrapResult(
    val outcome: FastDirectAuxiliaryCapabilityBootstrapOutcome,
    val fastMessageId: String? = null,
) {
    /**
     * Returns the id only while the advertisement is LocallyQueued; for example, RemoteDurable
     * with id "m1" yields null.
     */
    val blockedByFastMessageId: String?
        get() = fastMessageId.takeIf { outcome == FastDirectAuxiliaryCapabilityBootstrapOutcome.LocallyQueued }
}
