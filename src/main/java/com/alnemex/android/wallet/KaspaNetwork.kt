/*
 * Names the two Kaspa networks, each carrying its own hrp string.
 */
package com.alnemex.android.wallet

enum class KaspaNetwork(val hrp: String) {
    Mainnet("kaspa"),
    Testnet("kaspatest"),
}
