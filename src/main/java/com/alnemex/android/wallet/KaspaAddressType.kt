/*
 * Kaspa address kinds, each with its numeric version value.
 */
package com.alnemex.android.wallet

enum class KaspaAddressType(val version: Int) {
    PubKey(0),
    PubKeyEcdsa(1),
    ScriptHash(8)
}
