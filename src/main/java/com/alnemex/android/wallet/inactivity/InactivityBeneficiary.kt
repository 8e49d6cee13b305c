/*
 * One beneficiary entry. validate throws unless slot is 0 to 3, the key passes
 * requireInactivityHash, and bps is 1 to 10,000.
 */
package com.alnemex.android.wallet.inactivity

data class InactivityBeneficiary(val slot: Int, val publicKeyHex: String, val bps: Long) {
    fun validate() {
        require(slot in 0..3)
        requireInactivityHash(publicKeyHex)
        require(bps in 1L..10_000L)
    }
}
