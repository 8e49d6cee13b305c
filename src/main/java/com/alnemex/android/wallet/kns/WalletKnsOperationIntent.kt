/*
 * Defines a versioned, signable record of a KNS lifecycle operation. Its validation, canonical
 * JSON and SHA-256 digest all come from WalletKnsOperationIntentCodec. The file also holds
 * internal helpers for strict owner-route checks, the active-time window, lowercase-hex checks,
 * failure construction and saturating addition.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletAddressContext
import com.alnemex.android.wallet.WalletAddressRoute
import com.alnemex.android.wallet.WalletAddressRouteSource
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.identity.WalletIdentityRotationCodec
import java.util.Locale
import java.util.UUID

/**
 * Signable wallet commitment for a KNS lifecycle transaction.
 */
data class WalletKnsOperationIntent(
    val version: Int = Version,
    val intentId: String,
    val operation: WalletKnsOperation,
    val network: CoreNetwork,
    val domainOrAsset: String,
    val payloadSha256: String,
    val ownerRoute: WalletAddressRoute,
    val fundingRoute: WalletAddressRoute,
    val targetAddress: String?,
    val commitSompi: Long?,
    val revealSompi: Long?,
    val maxFeeSompi: Long,
    val identitySequence: Long,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
) {
    /**
     * Both validate overloads return what the codec returns, so calls can be chained. The overload
     * taking nowMillis also passes the caller's clock to the codec.
     */
    fun validate(): WalletKnsOperationIntent = WalletKnsOperationIntentCodec.validate(this)

    fun validate(nowMillis: Long): WalletKnsOperationIntent =
        WalletKnsOperationIntentCodec.validate(this, nowMillis)

    fun canonicalJson(): String = WalletKnsOperationIntentCodec.canonicalJson(this)

    fun intentSha256(): String = WalletKnsOperationIntentCodec.intentSha256(this)

    companion object {
        const val Version = 1

        const val SignatureDomain = "ALNEMEX_KNS_OPERATION_INTENT_V1"

        // 5 * 60_000 ms is 300,000 ms, or five minutes.
        const val MaximumTtlMillis = 5 * 60_000L
    }
}

private const val CommunicationIdentityAccount = 2
private const val CommunicationIdentityChain = 0

/**
 * Accepts only a KNS route requested as Identity but served from the compatibility legacy source.
 * It must be pinned to account 0, chain 0 and index 0, and its address and public key must pass
 * the identity check for the route's network.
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

/**
 * Unlike the legacy check, both contexts must be Identity and account is fixed at 2 with chain 0.
 * Any non-negative index is accepted.
 */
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

/**
 * The window is half-open: with createdAtMillis 1000 and expiresAtMillis 301000, now 1000 passes
 * and now 301000 throws Expired.
 */
internal fun requireActiveIntent(intent: WalletKnsOperationIntent, nowMillis: Long) {
    if (nowMillis !in intent.createdAtMillis until intent.expiresAtMillis) {
        throw failure(WalletKnsOperationFailure.Expired)
    }
}

/**
 * Length must match exactly and uppercase fails, so "ab" with length 2 is true while "AB" is
 * false.
 */
internal fun isLowerHex(value: String, length: Int): Boolean =
    value.length == length && value.all { it in '0'..'9' || it in 'a'..'f' }

internal fun failure(value: WalletKnsOperationFailure): WalletKnsOperationException =
    WalletKnsOperationException(value)

/**
 * With a non-negative increment the sum caps instead of wrapping: Long.MAX_VALUE - 1 plus 5
 * returns Long.MAX_VALUE.
 */
internal fun saturatingAdd(value: Long, increment: Long): Long =
    if (value > Long.MAX_VALUE - increment) Long.MAX_VALUE else value + increment
