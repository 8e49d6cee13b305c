/*
 * Pairs a transaction id with an output index; validate requires a 64-character lowercase hex id
 * and an unsigned 32-bit index.
 */
package com.alnemex.android.wallet.vault

data class VaultLifecycleOutpoint(
    val transactionId: String,
    val index: Long,
) {
    fun validate() {
        requireVaultHash(transactionId)
        require(index in 0..VaultLifecyclePersistenceContract.UInt32Maximum)
    }
}
