package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressContext
import com.alnemex.android.wallet.WalletAddressRoute
import com.alnemex.android.wallet.WalletAddressRouteSource
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.identity.WalletIdentityRotationCodec

import java.util.Locale
import java.util.UUID

/**
 * Communication identity routes are pinned to account 2, chain 0, with any non-negative index.
 */
private const val CommunicationIdentityAccount = 2
private const val CommunicationIdentityChain = 0

/**
 * Identity requested but served from the legacy context, allowed only at account, chain and index
 * 0.
 */
internal fun WalletAddressRoute.isStrictKnsLegacyRoute(): Boolean =
    surface == WalletAddressSurface.Kns &&
        requestedContext == WalletAddressContext.Identity &&
        effectiveContext == WalletAddressContext.Legacy &&
        source == WalletAddressRouteSource.CompatibilityLegacy &&
        account == 0 &&
        chain == 0 &&
        index == 0 &&
        WalletIdentityRotationCodec.validIdentity(
            address,
            publicKeyHex,
            network,
        )

internal fun WalletAddressRoute.isStrictKnsCommunicationIdentityRoute(): Boolean =
    surface == WalletAddressSurface.Kns &&
        requestedContext == WalletAddressContext.Identity &&
        effectiveContext == WalletAddressContext.Identity &&
        source == WalletAddressRouteSource.CommunicationIdentity &&
        account == CommunicationIdentityAccount &&
        chain == CommunicationIdentityChain &&
        index >= 0 &&
        WalletIdentityRotationCodec.validIdentity(
            address,
            publicKeyHex,
            network,
        )

internal fun requireActiveIntent(intent: WalletKnsOperationIntent, nowMillis: Long) {
    // Half-open window: now equal to createdAtMillis is active, now equal to expiresAtMillis is
    // expired.
    if (nowMillis !in intent.createdAtMillis until intent.expiresAtMillis) {
        throw failure(WalletKnsOperationFailure.Expired)
    }
}

/**
 * Round-trips through UUID, so uppercase or otherwise non-canonical spellings compare unequal and
 * are rejected.
 */
internal fun isCanonicalUuid(value: String): Boolean = runCatching {
    UUID.fromString(value).toString().lowercase(Locale.US) == value
}.getOrDefault(false)

internal fun isLowerHex(value: String, length: Int): Boolean =
    value.length == length && value.all { it in '0'..'9' || it in 'a'..'f' }

/**
 * Rejects a high surrogate not followed by a low one, and any low surrogate standing alone.
 */
internal fun isWellFormedUnicode(value: String): Boolean {
    var index = 0
    while (index < value.length) {
        val char = value[index]
        when {
            char.isHighSurrogate() -> {
                if (index + 1 >= value.length || !value[index + 1].isLowSurrogate()) return false
                index += 2
            }
            char.isLowSurrogate() -> return false
            else -> index += 1
        }
    }
    return true
}

internal fun failure(value: WalletKnsOperationFailure): WalletKnsOperationException =
    WalletKnsOperationException(value)

/**
 * Clamps instead of wrapping: saturatingAdd(Long.MAX_VALUE - 1, 5) returns Long.MAX_VALUE.
 */
internal fun saturatingAdd(value: Long, increment: Long): Long =
    if (value > Long.MAX_VALUE - increment) Long.MAX_VALUE else value + increment
