/*
 * Holds bounds for wallet address discovery, with defaults, and checks each bound against a fixed
 * range.
 */
package com.alnemex.android.wallet

data class WalletDiscoveryPolicy(
    val gapLimit: Int = 20,
    val maximumNewAddresses: Int = 100,
    val maximumRequests: Int = 100,
    val maximumDurationMillis: Long = 30_000,
    val rescanAfterMillis: Long = 24L * 60 * 60 * 1_000,
) {
    /**
     * Returns this same instance when every bound is in range; otherwise require throws
     * IllegalArgumentException. A rescanAfterMillis of zero passes.
     */
    fun requireValid(): WalletDiscoveryPolicy = apply {
        require(gapLimit in 1..100)
        require(maximumNewAddresses in 1..1_000)
        require(maximumRequests in 1..1_000)
        require(maximumDurationMillis in 1_000L..300_000L)
        require(rescanAfterMillis >= 0)
    }

    companion object {
        const val Identifier = "GL20-C100-v1"
        val Standard: WalletDiscoveryPolicy = WalletDiscoveryPolicy()
    }
}
