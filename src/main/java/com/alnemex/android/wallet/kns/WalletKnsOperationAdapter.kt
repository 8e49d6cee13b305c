package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.profile.KnsProfileFieldKey
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.WalletAddressContext
import com.alnemex.android.wallet.WalletAddressRoute
import com.alnemex.android.wallet.WalletAddressRouteSource
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.identity.WalletIdentityRotationCodec
import java.net.URI
import java.util.Locale
import java.util.UUID

// Hashes the newline-joined reservation fields; every field must be free of line breaks.
fun mediaChainReservationFingerprint(
    uploadJournalHandle: String,
    mediaReferenceSha256: String,
    descriptorSha256: String,
    providerProofSha256: String,
    ownerRoute: WalletAddressRoute,
    identitySequence: Long,
    assetId: String,
    profileFieldKey: KnsProfileFieldKey,
    immutableMediaUrl: String,
    chainIntentSha256: String,
    expectedCommitTransactionId: String,
    expectedRevealTransactionId: String,
): String {
    require(isCanonicalMediaChainUuid(uploadJournalHandle))
    listOf(
        mediaReferenceSha256,
        descriptorSha256,
        providerProofSha256,
        chainIntentSha256,
        expectedCommitTransactionId,
        expectedRevealTransactionId,
    ).forEach { require(isLowerMediaHex(it, 64)) }
    require(ownerRoute.isStrictCommunicationKnsRoute())
    require(identitySequence >= 0L)
    require(assetId.isNotEmpty() && assetId == assetId.trim())
    require(assetId.toByteArray(Charsets.UTF_8).size <= 256)
    require(assetId.none { character -> character.isISOControl() })
    require(isWellFormedUnicode(assetId))
    require(profileFieldKey == KnsProfileFieldKey.AvatarUrl || profileFieldKey == KnsProfileFieldKey.BannerUrl)
    require(isCanonicalMediaChainUrl(immutableMediaUrl, profileFieldKey))
    // The fixed tag as the first line keeps this hash apart from others built over similar fields.
    val components = listOf(
        "ALNEMEX_KNS_MEDIA_CHAIN_RESERVATION_V1",
        uploadJournalHandle,
        mediaReferenceSha256,
        descriptorSha256,
        providerProofSha256,
        ownerRoute.network.wireName,
        ownerRoute.surface.wireValue,
        ownerRoute.requestedContext.wireValue,
        ownerRoute.effectiveContext.wireValue,
        ownerRoute.source.wireValue,
        ownerRoute.address,
        ownerRoute.publicKeyHex,
        ownerRoute.account.toString(),
        ownerRoute.chain.toString(),
        ownerRoute.index.toString(),
        identitySequence.toString(),
        assetId,
        profileFieldKey.rawName,
        immutableMediaUrl,
        chainIntentSha256,
        expectedCommitTransactionId,
        expectedRevealTransactionId,
    )
    // Fields are joined with "\n", so a line break inside one field could move the boundaries and
    // make two different field sets hash the same.
    require(components.none { it.contains('\n') || it.contains('\r') })
    return Hashing.sha256Hex(components.joinToString("\n"))
}

fun isCanonicalMediaChainUuid(value: String): Boolean = try {
    // The round trip accepts only the canonical lowercase, hyphenated form, so uppercase hex or
    // shortened groups are rejected.
    UUID.fromString(value).toString() == value
} catch (_: IllegalArgumentException) {
    false
}

private fun isCanonicalMediaChainUrl(value: String, fieldKey: KnsProfileFieldKey): Boolean {
    val uri = runCatching { URI(value) }.getOrElse { return false }
    return value.isNotEmpty() &&
        value == value.trim() &&
        value.toByteArray(Charsets.UTF_8).size <= 2048 &&
        value.codePointCount(0, value.length) <= fieldKey.maxLength &&
        value.none { character -> character.isISOControl() } &&
        uri.scheme.equals("https", ignoreCase = true) &&
        !uri.host.isNullOrBlank() &&
        uri.userInfo == null &&
        uri.fragment == null &&
        uri.rawQuery == null &&
        (uri.port == -1 || uri.port == 443) &&
        !uri.rawPath.isNullOrEmpty() &&
        uri.rawPath != "/"
}

/**
 * Fields are written in argument order, and duplicate names are emitted as given.
 */
internal fun knsObject(vararg fields: Pair<String, JsonValue>): String =
    fields.joinToString(prefix = "{", postfix = "}", separator = ",") { (name, value) ->
        val rendered = when (value) {
            is JsonValue.Text -> knsStringLiteral(value.value)
            is JsonValue.Integer -> value.value.toString()
        }
        "${knsStringLiteral(name)}:$rendered"
    }

// JSON string literal with control characters escaped.
private fun knsStringLiteral(value: String): String {
    val builder = StringBuilder(value.length + 2).append('"')
    var index = 0
    while (index < value.length) {
        when (val codePoint = Character.codePointAt(value, index)) {
            '"'.code -> builder.append("\\\"")
            '\\'.code -> builder.append("\\\\")
            '\b'.code -> builder.append("\\b")
            '\u000C'.code -> builder.append("\\f")
            '\n'.code -> builder.append("\\n")
            '\r'.code -> builder.append("\\r")
            '\t'.code -> builder.append("\\t")
            else -> if (codePoint in 0..0x1F) {
                builder.append("\\u").append(codePoint.toString(16).padStart(4, '0'))
            } else {
                builder.appendCodePoint(codePoint)
            }
        }
        // Advancing by the code point's char count copies a surrogate pair whole; a lone surrogate
        // is appended as it is.
        index += Character.charCount(codePoint)
    }
    return builder.append('"').toString()
}

/**
 * A legacy route requests Identity but resolves to Legacy, always at account 0, chain 0, index 0.
 */
internal fun WalletAddressRoute.isStrictLegacyKnsRoute(): Boolean =
    surface == WalletAddressSurface.Kns &&
        requestedContext == WalletAddressContext.Identity &&
        effectiveContext == WalletAddressContext.Legacy &&
        source == WalletAddressRouteSource.CompatibilityLegacy &&
        account == 0 &&
        chain == 0 &&
        index == 0 &&
        WalletIdentityRotationCodec.validIdentity(address, publicKeyHex, network)

/**
 * A communication route is fixed to account 2 and chain 0, with any non-negative index.
 */
internal fun WalletAddressRoute.isStrictCommunicationKnsRoute(): Boolean =
    surface == WalletAddressSurface.Kns &&
        requestedContext == WalletAddressContext.Identity &&
        effectiveContext == WalletAddressContext.Identity &&
        source == WalletAddressRouteSource.CommunicationIdentity &&
        account == 2 &&
        chain == 0 &&
        index >= 0 &&
        WalletIdentityRotationCodec.validIdentity(address, publicKeyHex, network)

internal fun isCanonicalAddress(value: String, network: CoreNetwork): Boolean {
    val decoded = KaspaAddress.decode(value) ?: return false
    // Every network other than Mainnet expects the "kaspatest" prefix.
    val expected = if (network == CoreNetwork.Mainnet) "kaspa" else "kaspatest"
    // Uppercase or padded input is rejected, not normalized.
    return value == value.trim().lowercase(Locale.US) &&
        value.toByteArray(Charsets.UTF_8).size <= 256 &&
        value.none { it.isISOControl() } &&
        decoded.hrp == expected &&
        decoded.type == KaspaAddressType.PubKey &&
        decoded.payload.size == 32
}

internal fun isWellFormedUnicode(value: String): Boolean {
    var index = 0
    while (index < value.length) {
        val current = value[index]
        if (Character.isHighSurrogate(current)) {
            // A high surrogate must be followed at once by a low one.
            if (index + 1 >= value.length || !Character.isLowSurrogate(value[index + 1])) return false
            index += 2
            continue
        }
        // A low surrogate with no high surrogate before it is malformed.
        if (Character.isLowSurrogate(current)) return false
        index += 1
    }
    return true
}

internal fun fail(failure: WalletKnsOperationFailure): Nothing = throw WalletKnsOperationException(failure)
