/*
 * Decides whether a wallet address holds a privileged capability by looking it up in a fixed
 * in-code map. Input is trimmed and lowercased first, so map keys must be stored in lowercase, and
 * null or blank input returns false.
 */
package com.alnemex.android.security

/** Static allowlist of wallet addresses and the privileged capabilities granted to each. */
internal object AlneMexPrivilegedWalletAuthorization {
    private val capabilitiesByAddress: Map<String, Set<AlneMexPrivilegedWalletCapability>> = mapOf(
        "kaspa:qexamplewalletaddressone" to setOf(
            AlneMexPrivilegedWalletCapability.Translation,
            AlneMexPrivilegedWalletCapability.WalletV2ExperimentalActivation,
        ),
        "kaspa:qexamplewalletaddresstwo" to setOf(
            AlneMexPrivilegedWalletCapability.Translation,
            AlneMexPrivilegedWalletCapability.WalletV2ExperimentalActivation,
        ),
    )

    fun permits(
        capability: AlneMexPrivilegedWalletCapability,
        walletAddress: String?,
    ): Boolean {
        val normalized = walletAddress
            ?.trim()
            ?.lowercase()
            .orEmpty()
        if (normalized.isEmpty()) return false
        // An address missing from the map yields an empty set, hence false.
        return capabilitiesByAddress[normalized].orEmpty().contains(capability)
    }
}
