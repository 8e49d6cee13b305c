/*
 * Three linkage levels, each pairing a stored string with an ordering rank from 0 to 2.
 */
package com.alnemex.android.wallet.privacy

enum class WalletPrivacyLinkageLevel(val persistedValue: String, internal val rank: Int) {
    Separated(persistedValue = "separated", rank = 0),
    PossiblyLinked(persistedValue = "possibly_linked", rank = 1),
    PubliclyLinked(persistedValue = "publicly_linked", rank = 2),
}
