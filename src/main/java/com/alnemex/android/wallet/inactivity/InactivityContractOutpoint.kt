/*
 * Holds a transaction id and output index; validate() throws IllegalArgumentException when the
 * index is outside the unsigned 32-bit range 0..4294967295.
 */
package com.alnemex.android.wallet.inactivity

data class InactivityContractOutpoint(
    val transactionId: String,
    val index: Long,
) {
    fun validate() {
        requireInactivityHash(transactionId)
        require(index in 0..0xffff_ffffL)
    }
}
