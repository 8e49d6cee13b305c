/*
 * Holds an alias, a private snapshot of plaintext bytes and an opaque provenance object that
 * decides whether the plaintext counts as wallet-produced.
 */
package com.alnemex.android.growth

class DirectInviteRecoveryV3InitialIngressPlaintext internal constructor(
    val alias: String,
    exactPlaintextBytes: ByteArray,
    private val provenance: Any,
) {
    private val frozenPlaintext = exactPlaintextBytes.copyOf()

    fun exactPlaintextBytes(): ByteArray =
        frozenPlaintext.copyOf()

    /**
     * This is a reference identity check, so an equal but distinct provenance object yields false.
     */
    val isWalletProduced: Boolean
        get() = provenance === DIRECT_INVITE_D5_INITIAL_INGRESS_OPEN_PROVENANCE
}
