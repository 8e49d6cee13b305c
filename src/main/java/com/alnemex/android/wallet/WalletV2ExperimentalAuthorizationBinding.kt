/*
 * Describes what a permit is tied to, and checks every field when it is constructed, so an
 * out-of-range value throws instead of producing a binding.
 */
package com.alnemex.android.wallet

import java.nio.charset.StandardCharsets

data class WalletV2ExperimentalAuthorizationBinding(
    val walletRootId: String,
    val walletAddress: String,
    val runtimeGeneration: Long,
) {
    private companion object {
        const val MaximumWalletAddressBytes = 256
    }

    init {
        // walletRootId is passed to rootTag before the address is checked, and the result is not
        // kept.
        WalletV2ExperimentalActivationRecord.rootTag(walletRootId)
        // The trimmed address must be non-empty, bounded in size and free of control characters.
        WalletV2ExperimentalActivationRecord.requireRecord(
            walletAddress
                .trim()
                .let { normalized ->
                    normalized.isNotEmpty() &&
                        normalized.toByteArray(StandardCharsets.UTF_8).size <= MaximumWalletAddressBytes &&
                        normalized.none(Char::isISOControl)
                },
        )
        // A negative generation throws IllegalArgumentException.
        require(runtimeGeneration >= 0)
    }
}
