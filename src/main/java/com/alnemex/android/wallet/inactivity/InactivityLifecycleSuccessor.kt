/*
 * Holds a successor contract's outpoint, identifiers, value and DAA scores, and validate checks
 * each field in turn, throwing on the first failure.
 */
package com.alnemex.android.wallet.inactivity

data class InactivityLifecycleSuccessor(
    val outpoint: InactivityContractOutpoint,
    val covenantId: String,
    val contractValue: Long,
    val contractScriptHash: String,
    val contractBlockDaaScore: Long,
    val readyDaaScore: Long,
    val heartbeatCounter: Long,
) {
    fun validate() {
        outpoint.validate()
        requireInactivityHash(covenantId)
        // require throws IllegalArgumentException unless contractValue lies in 1 to 1,000,000,000
        // inclusive, so zero and negative values are rejected.
        require(contractValue in 1L..1_000_000_000L)
        requireInactivityHash(contractScriptHash)
        requireNonNegative(contractBlockDaaScore)
        requireNonNegative(readyDaaScore)
        requireNonNegative(heartbeatCounter)
    }
}
