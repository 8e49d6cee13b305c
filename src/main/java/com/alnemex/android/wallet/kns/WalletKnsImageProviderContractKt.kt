/*
 * Validates and canonicalizes what the client learns about an image provider: its origin and host,
 * its key ids and UUIDs, and its signatures checked against a pinned public key. It also builds
 * the canonical JSON text that provider signatures cover, escaping strings and appending
 * signature_hex to form the signed wire form. Every failure goes through providerFail as a
 * WalletKnsImageProviderException carrying a failure code.
 */
@file:JvmName("WalletKnsImageProviderContractKt")

package com.alnemex.android.wallet.kns

import java.net.URI
import java.util.Locale
import java.util.UUID

internal fun providerFail(failure: WalletKnsImageProviderFailureCode): Nothing {
    throw WalletKnsImageProviderException(failure)
}

internal fun canonicalProviderOrigin(value: String): String {
    if (value != value.trim() || value.toByteArray(Charsets.UTF_8).size > 2048)
        providerFail(WalletKnsImageProviderFailureCode.InvalidEndpoint)
    val uri = runCatching { URI(value) }.getOrNull()
        ?: providerFail(WalletKnsImageProviderFailureCode.InvalidEndpoint)
    val host = uri.host ?: providerFail(WalletKnsImageProviderFailureCode.InvalidEndpoint)
    val expectedAuthority = if (uri.port == 443) "$host:443" else host
    if (!uri.scheme.equals("https", ignoreCase = true) ||
        uri.userInfo != null || uri.rawQuery != null || uri.fragment != null ||
        (uri.port != -1 && uri.port != 443) || (uri.rawPath ?: "").let { it != "" && it != "/" } ||
        !uri.rawAuthority.equals(expectedAuthority, ignoreCase = true) ||
        !isProviderHost(host.lowercase(Locale.US))
    ) providerFail(WalletKnsImageProviderFailureCode.InvalidEndpoint)
    return "https://${host.lowercase(Locale.US)}"
}

/**
 * Labels come from splitting on dots, so a trailing dot yields an empty label and fails. Each
 * label is 1 to 63 lowercase letters, digits or hyphens and does not start or end with a hyphen.
 */
internal fun isProviderHost(value: String): Boolean =
    value.isNotEmpty() && value.length <= 253 && value == value.trim() &&
        value.split('.').all {
            it.isNotEmpty() && it.length <= 63 && it.first() != '-' && it.last() != '-' &&
                it.all { ch -> ch in 'a'..'z' || ch in '0'..'9' || ch == '-' }
        }

internal fun isProviderKeyId(value: String): Boolean =
    value.length in 1..64 && value.all { ch ->
        ch in 'a'..'z' || ch in '0'..'9' || ch == '-' || ch == '_' || ch == '.'
    }

internal fun isCanonicalProviderUuid(value: String): Boolean =
    runCatching { UUID.fromString(value).toString().lowercase(Locale.US) == value }.getOrDefault(false)

internal fun verifyProviderSignature(
    pin: WalletKnsImageProviderKeyPin,
    signingMessage: String,
    signatureHex: String,
    signatureVerifier: WalletKnsImageProviderSignatureVerifier
) {
    // An exception thrown by the verifier and a false result both end as SignatureRejected.
    val accepted = runCatching {
        signatureVerifier.verify(pin.publicKeyHex, signingMessage, signatureHex)
    }.getOrElse {
        providerFail(WalletKnsImageProviderFailureCode.SignatureRejected)
    }
    if (!accepted) providerFail(WalletKnsImageProviderFailureCode.SignatureRejected)
}

internal fun validateProviderSignatureHex(signatureHex: String) {
    if (!signatureHex.isLowerMediaHex(128)) providerFail(WalletKnsImageProviderFailureCode.InvalidSignature)
}

/**
 * Fields are joined in the given order with no sorting, so the caller's order fixes the signed
 * text.
 */
internal fun providerCanonicalObject(fields: List<Pair<String, ProviderCanonicalValue>>): String =
    fields.joinToString(",", prefix = "{", postfix = "}") { (name, value) ->
        "${providerCanonicalString(name)}:${value.encoded}"
    }

/**
 * Replaces the closing brace with the signature field, so {"a":1} becomes
 * {"a":1,"signature_hex":"<hex>"}.
 */
internal fun providerSignedWireJson(canonicalJson: String, signatureHex: String): String =
    canonicalJson.dropLast(1) +
        ",\"signature_hex\":${providerCanonicalString(signatureHex)}}"

internal fun providerCanonicalString(value: String): String = buildString {
    append('"')
    var index = 0
    while (index < value.length) {
        val codePoint = value.codePointAt(index)
        when (codePoint) {
            0x22 -> append("\\\"")
            0x5C -> append("\\\\")
            0x08 -> append("\\b")
            0x0C -> append("\\f")
            0x0A -> append("\\n")
            0x0D -> append("\\r")
            0x09 -> append("\\t")
            in 0..0x1F -> append("\\u").append(codePoint.toString(16).padStart(4, '0'))
            else -> appendCodePoint(codePoint)
        }
        index += Character.charCount(codePoint)
    }
    append('"')
}
