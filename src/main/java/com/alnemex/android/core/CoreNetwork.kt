/*
 * Lists the two networks, each paired with the lowercase string held in wireName.
 */
package com.alnemex.android.core

enum class CoreNetwork(
    val wireName: String,
) {
    Mainnet("mainnet"),
    Testnet("testnet"),
}
