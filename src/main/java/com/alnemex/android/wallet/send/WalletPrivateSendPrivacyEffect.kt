/*
 * Maps each send privacy effect to its persisted string.
 */
package com.alnemex.android.wallet.send

enum class WalletPrivateSendPrivacyEffect(
    val persistedValue: String
) {
    /**
     * Persisted as "separated", which differs from the constant's name.
     */
    Unchanged("separated"),
    PubliclyLinked("publicly_linked")
}
