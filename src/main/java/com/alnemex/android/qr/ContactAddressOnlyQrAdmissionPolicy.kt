/*
 * Decides whether scanned text may be kept as a contact. It accepts either a non-script-hash Kaspa
 * address on the expected network, rebuilt from its decoded parts, or a name ending in .kas, which
 * is passed to the KNS normalizer. Input longer than 256 UTF-8 bytes after trimming is refused.
 */
package com.alnemex.android.qr

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.profile.KnsDomainNameNormalizer
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaNetwork

internal object ContactAddressOnlyQrAdmissionPolicy {
    private const val knsSuffix = ".kas"
    private const val maximumInputBytes = 256

    fun acceptedInput(
        raw: String,
        expectedNetwork: CoreNetwork,
    ): String? {
        val normalized = raw.trim()
        // The limit counts encoded bytes, not characters, so multibyte characters use it up
        // faster.
        if (normalized.toByteArray(Charsets.UTF_8).size > maximumInputBytes) return null
        val address = acceptedAddress(normalized, expectedNetwork)
        if (address != null) return address
        // Text that decodes as a Kaspa address but was refused above, for example because of its
        // network or script-hash type, is not retried as a name.
        if (KaspaAddress.decode(normalized) != null) return null
        if (!normalized.endsWith(knsSuffix, ignoreCase = true)) return null
        return KnsDomainNameNormalizer.normalizeName(normalized)
    }

    fun acceptedAddress(
        raw: String,
        expectedNetwork: CoreNetwork,
    ): String? {
        val normalized = raw.trim()
        if (normalized.toByteArray(Charsets.UTF_8).size > maximumInputBytes) return null

        val decoded = KaspaAddress.decode(normalized) ?: return null
        if (decoded.type == KaspaAddressType.ScriptHash) return null

        val network =
            when (expectedNetwork) {
                CoreNetwork.Mainnet -> KaspaNetwork.Mainnet
                CoreNetwork.Testnet -> KaspaNetwork.Testnet
            }
        // An address whose prefix belongs to the other network is refused, so a testnet address
        // gives null under Mainnet.
        if (decoded.hrp != network.hrp) return null

        // The returned string is encoded from the decoded type and payload rather than echoing the
        // input text.
        return KaspaAddress.encode(
            type = decoded.type,
            payload = decoded.payload,
            network = network,
        )
    }
}
