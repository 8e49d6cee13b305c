/*
 * Trust levels for evidence sources, each with a lowercase wire string.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsEvidenceTrust(val wireValue: String) {
    FixedTls("fixed_tls"),
    UnverifiedLegacy("unverified_legacy")
}
