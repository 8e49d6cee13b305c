/*
 * Builds and checks Kaspa addresses. fromPublicKey picks the address type from the key length and
 * hands off to encode, which enforces per-type payload lengths before bech32 encoding. decode
 * reverses this, rejecting unknown versions or wrong lengths, and isValid further limits decoded
 * addresses to the mainnet or testnet prefix.
 */
package com.alnemex.android.wallet

object KaspaAddress {
    fun fromPublicKey(publicKey: ByteArray, network: KaspaNetwork = KaspaNetwork.Mainnet): String {
        // A 32-byte key becomes PubKey and any other length becomes PubKeyEcdsa, so encode then
        // demands exactly 33 bytes and throws for, say, a 65-byte key.
        val type = if (publicKey.size == 32) KaspaAddressType.PubKey else KaspaAddressType.PubKeyEcdsa
        return encode(type = type, payload = publicKey, network = network)
    }

    fun encode(
        type: KaspaAddressType,
        payload: ByteArray,
        network: KaspaNetwork = KaspaNetwork.Mainnet,
    ): String {
        // PubKey and ScriptHash need 32 bytes and PubKeyEcdsa needs 33; decode checks the same
        // lengths.
        when (type) {
            KaspaAddressType.PubKey,
            KaspaAddressType.ScriptHash,
                -> require(payload.size == 32) { "Invalid Kaspa address payload length" }
            KaspaAddressType.PubKeyEcdsa -> require(payload.size == 33) { "Invalid Kaspa address payload length" }
        }

        return KaspaBech32.encode(hrp = network.hrp, version = type.version, data = payload)
    }

    fun decode(address: String): DecodedKaspaAddress? {
        val decoded = KaspaBech32.decode(address) ?: return null
        // A version that matches none of the three types yields null rather than an exception.
        val type = when (decoded.version) {
            KaspaAddressType.PubKey.version -> KaspaAddressType.PubKey
            KaspaAddressType.PubKeyEcdsa.version -> KaspaAddressType.PubKeyEcdsa
            KaspaAddressType.ScriptHash.version -> KaspaAddressType.ScriptHash
            else -> return null
        }

        val payloadLengthOk = when (type) {
            KaspaAddressType.PubKey,
            KaspaAddressType.ScriptHash,
                -> decoded.payload.size == 32
            KaspaAddressType.PubKeyEcdsa -> decoded.payload.size == 33
        }
        // A length mismatch returns null, mirroring encode's rules.
        if (!payloadLengthOk) return null

        return DecodedKaspaAddress(
            hrp = decoded.hrp,
            type = type,
            payload = decoded.payload,
        )
    }

    fun isValid(address: String): Boolean {
        val decoded = decode(address) ?: return false
        // Addresses with any other prefix decode successfully but are rejected here, because
        // decode alone does not check the network.
        return decoded.hrp == KaspaNetwork.Mainnet.hrp || decoded.hrp == KaspaNetwork.Testnet.hrp
    }
}
