/*
 * Lists the supported recovery networks, each with a wire string, an address prefix and two DAA
 * values.
 */
package com.alnemex.android.wallet

enum class InactivityRecoveryChainBindingNetworkV1(
    val wireValue: String,
    val addressHrp: String,
    val delayDaa: Long,
    val minimumOriginDaa: Long
) {
    Devnet("devnet", "kaspadev", 2L, 0L),
    Testnet("testnet", "kaspatest", 315_360_000L, 467_579_632L);

    companion object {
        fun parse(value: String): InactivityRecoveryChainBindingNetworkV1 {
            // Any string that matches no wireValue throws, including "testnet-10".
            return entries.singleOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("Unsupported recovery network")
        }
    }
}
