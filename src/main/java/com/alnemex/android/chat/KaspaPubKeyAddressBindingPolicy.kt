/*
 * Checks that Kaspa public-key addresses are canonical by decoding and re-encoding them, and
 * checks that several such addresses share one network prefix. haveSameNetwork runs
 * canonicalOrNull again on each argument rather than trusting its input.
 */
package com.alnemex.android.chat

import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaNetwork
import java.util.Locale

internal object KaspaPubKeyAddressBindingPolicy {
    /**
     * Returns the trimmed, lowercased address only when it decodes, is a PubKey or PubKeyEcdsa
     * type, has a known network hrp and re-encodes to exactly the same text. Any failure,
     * including an exception thrown by encode, gives null.
     */
    fun canonicalOrNull(value: String?): String? {
        val address = value?.trim()?.lowercase(Locale.US).orEmpty()
        if (address.isEmpty()) return null
        val decoded = KaspaAddress.decode(address) ?: return null
        if (decoded.type != KaspaAddressType.PubKey && decoded.type != KaspaAddressType.PubKeyEcdsa) {
            return null
        }
        val network = KaspaNetwork.entries.firstOrNull { it.hrp == decoded.hrp } ?: return null
        val canonical = runCatching {
            KaspaAddress.encode(decoded.type, decoded.payload, network)
        }.getOrNull() ?: return null
        return address.takeIf { it == canonical }
    }

    fun haveSameNetwork(vararg canonicalAddresses: String): Boolean {
        if (canonicalAddresses.isEmpty()) return false
        var prefix: String? = null
        canonicalAddresses.forEach { address ->
            val canonical = canonicalOrNull(address) ?: return false
            // An address with no ':' gets an empty prefix, which fails the whole check.
            val addressPrefix = canonical.substringBefore(':', missingDelimiterValue = "")
            if (addressPrefix.isEmpty()) return false
            if (prefix == null) prefix = addressPrefix else if (prefix != addressPrefix) return false
        }
        return prefix != null
    }
}
