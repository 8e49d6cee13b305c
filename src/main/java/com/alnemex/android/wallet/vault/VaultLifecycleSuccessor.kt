/*
 * Holds a contract outpoint with its covenant id, value, script hash and optional ready DAA score.
 * validate requires a contract value from 1 through 1,000,000,000 inclusive.
 */
package com.alnemex.android.wallet.vault

data class VaultLifecycleSuccessor(
    val outpoint: VaultLifecycleOutpoint,
    val covenantId: String,
    val contractValue: Long,
    val contractScriptHash: String,
    val readyDaaScore: Long?
) {
    fun validate() {
        outpoint.validate()
        requireVaultHash(covenantId)
        require(contractValue in 1L..1_000_000_000L)
        requireVaultHash(contractScriptHash)
        requireNonNegative(readyDaaScore)
    }
}
