/*
 * Sets the size limits for reserved private addresses on each branch and the derivation attempts
 * allowed while filling the pool.
 */
package com.alnemex.android.wallet

data class WalletPrivateAddressPoolPolicy(
    val targetReservedPerBranch: Int,
    val maximumReservedPerBranch: Int,
    val maximumDerivationAttempts: Int
) {
    /**
     * Returns this policy only if 0 < target <= maximum <= 32 and maximum <= attempts <= 128,
     * otherwise null; for example Standard (5, 8, 16) passes, while (5, 4, 16) fails because the
     * maximum is below the target.
     */
    fun validatedOrNull(): WalletPrivateAddressPoolPolicy? = takeIf {
        targetReservedPerBranch > 0 &&
            maximumReservedPerBranch >= targetReservedPerBranch &&
            maximumReservedPerBranch <= 32 &&
            maximumDerivationAttempts >= maximumReservedPerBranch &&
            maximumDerivationAttempts <= 128
    }

    companion object {
        val Standard = WalletPrivateAddressPoolPolicy(
            targetReservedPerBranch = 5,
            maximumReservedPerBranch = 8,
            maximumDerivationAttempts = 16
        )
    }
}
