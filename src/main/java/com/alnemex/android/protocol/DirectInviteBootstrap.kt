/*
 * Validates claimant display names and lowercase Kaspa PubKey addresses on mainnet or testnet, and
 * reads JSONObject fields strictly. The readers return null instead of throwing or coercing.
 * Pairing hasBootstrapExactly with the typed getters rejects any object whose key set or value
 * types differ.
 */
package com.alnemex.android.protocol

import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaNetwork
import org.json.JSONObject

// Rejects empty names, leading/trailing whitespace, oversized names and C0/C1 control characters.
internal fun validClaimantDisplayName(value: String): Boolean =
    value.isNotEmpty() &&
        !isDirectInviteContractWhitespace(value.first().code) &&
        !isDirectInviteContractWhitespace(value.last().code) &&
        value
            .toByteArray(Charsets.UTF_8)
            .size <= DirectInviteBootstrapV1.maximumClaimantDisplayNameUtf8Bytes &&
        value.all { character ->
            character.code in 0x20..0x7E ||
                character.code >= 0xA0
        }

internal fun bootstrapAddressBindsPublicKey(
    address: String,
    publicKey: String,
): Boolean {
    // The key must be exactly 64 lowercase hex digits (32 bytes). Any uppercase letter in the
    // address fails before decoding, so mixed-case spellings never pass.
    if (!Regex("^[0-9a-f]{64}$").matches(publicKey) ||
        address != address.lowercase()
    ) {
        return false
    }
    val decoded = KaspaAddress.decode(address) ?: return false
    // The payload is hex-encoded and compared as a string with the key. It binds only a PubKey
    // address on mainnet or testnet that carries that key.
    return (
        decoded.hrp == KaspaNetwork.Mainnet.hrp ||
            decoded.hrp == KaspaNetwork.Testnet.hrp
    ) &&
        decoded.type == KaspaAddressType.PubKey &&
        Hex.encode(decoded.payload) == publicKey
}

internal fun bootstrapCanonicalOwnerAddress(address: String): Boolean {
    if (address != address.lowercase()) return false
    val decoded = KaspaAddress.decode(address) ?: return false
    return (
        decoded.hrp == KaspaNetwork.Mainnet.hrp ||
            decoded.hrp == KaspaNetwork.Testnet.hrp
    ) &&
        decoded.type == KaspaAddressType.PubKey
}

internal fun JSONObject.hasBootstrapExactly(expected: Set<String>): Boolean =
    keys().asSequence().toSet() == expected

/**
 * get throws on a missing key and runCatching turns that into null. The cast also rejects numbers,
 * booleans and JSON null.
 */
internal fun JSONObject.bootstrapStrictString(name: String): String? = runCatching { get(name) }.getOrNull() as? String

/**
 * A Long of 3000000000 or any Double such as 1.0 yields null.
 */
internal fun JSONObject.bootstrapStrictInt(name: String): Int? =
    when (val value = runCatching { get(name) }.getOrNull()) {
        is Int -> value
        is Long -> value.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }?.toInt()
        else -> null
    }

internal fun JSONObject.bootstrapStrictLong(name: String): Long? =
    when (val value = runCatching { get(name) }.getOrNull()) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }

internal fun JSONObject.bootstrapStrictObject(name: String): JSONObject? = runCatching { get(name) }.getOrNull() as? JSONObject

// Unicode White_Space code points.
private fun isDirectInviteContractWhitespace(codePoint: Int): Boolean =
    codePoint == 0x000B ||
        codePoint == 0x000C ||
        codePoint == 0x0009 ||
        codePoint == 0x000A ||
        codePoint == 0x000D ||
        codePoint == 0x0020 ||
        codePoint == 0x0085 ||
        codePoint == 0x00A0 ||
        codePoint == 0x1680 ||
        codePoint in 0x2000..0x200A ||
        codePoint == 0x2028 ||
        codePoint == 0x2029 ||
        codePoint == 0x202F ||
        codePoint == 0x205F ||
        codePoint == 0x3000
