/*
 * Sizing limits for the address pool: how many addresses to keep reserved per branch, the cap on
 * reserved addresses per branch, and the cap on derivation attempts.
 */
package com.alnemex.android.wallet.communication

data class WalletCommunicationAddressPoolPolicy(
    val targetReservedIdentity: Int,
    val targetReservedChange: Int,
    val maximumReservedPerBranch: Int,
    val maximumDerivationAttempts: Int,
) {
    fun target(branch: WalletCommunicationAddressBranch): Int =
        when (branch) {
            WalletCommunicationAddressBranch.Identity -> targetReservedIdentity
            WalletCommunicationAddressBranch.Change -> targetReservedChange
        }

    /**
     * Returns this policy unchanged, or null if any rule fails: both targets are positive, the
     * per-branch cap covers both targets and is at most 32, and the attempt count covers the cap
     * and is at most 128. Standard passes: 2 and 5 ≤ 8 ≤ 32, and 8 ≤ 16 ≤ 128.
     */
    fun validatedOrNull(): WalletCommunicationAddressPoolPolicy? =
        takeIf {
            targetReservedIdentity > 0 &&
                targetReservedChange > 0 &&
                maximumReservedPerBranch >= targetReservedIdentity &&
                maximumReservedPerBranch >= targetReservedChange &&
                maximumReservedPerBranch <= 32 &&
                maximumDerivationAttempts >= maximumReservedPerBranch &&
                maximumDerivationAttempts <= 128
        }

    companion object {
        val Standard: WalletCommunicationAddressPoolPolicy =
            WalletCommunicationAddressPoolPolicy(
                targetReservedIdentity = 2,
                targetReservedChange = 5,
                maximumReservedPerBranch = 8,
                maximumDerivationAttempts = 16,
            )
    }
}
