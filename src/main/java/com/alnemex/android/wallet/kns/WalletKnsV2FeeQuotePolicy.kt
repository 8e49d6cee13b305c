/*
 * Turns a KNS label, its availability and per-length fee tiers into a sompi quote, or throws a
 * presentation exception. quote canonicalizes the label, checks availability and network, picks
 * the inscriber fee, derives the commit fee and converts both through sompi. fail returns Nothing,
 * so it can end elvis chains.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.profile.KnsDomainAvailability
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.util.Locale

internal object WalletKnsV2FeeQuotePolicy {
    /**
     * Also used as the fee cap for profile updates and transfers; at the 1e8 sompi per unit used
     * in sompi, this is 0.1 of a unit.
     */
    const val MaximumNetworkFeeSompi: Long = 10_000_000L

    fun quote(
        label: String,
        availability: KnsDomainAvailability,
        feeTiers: Map<Int, BigDecimal?>,
        network: CoreNetwork,
    ): WalletKnsV2DomainQuote {
        // Canonical labels contain no dot, so running this again on one leaves it unchanged, and
        // callers may pass a label that is already canonical.
        val canonical = canonicalLabel(label)
        if (canonical.isEmpty()) {
            fail(WalletKnsV2PresentationFailure.InvalidInput)
        }
        if (!availability.available) {
            fail(WalletKnsV2PresentationFailure.DomainUnavailable)
        }
        if (!availability.isReservedDomain && network != CoreNetwork.Mainnet) {
            fail(WalletKnsV2PresentationFailure.PaidTestnetUnsupported)
        }
        // Tiers are keyed by label length, capped at 5; longer labels fall back to tier 5.
        val inscriber = if (availability.isReservedDomain) {
            BigDecimal.ZERO
        } else {
            (feeTiers[canonical.length.coerceIn(1, 5)] ?: feeTiers[5])
                ?.takeIf { it >= BigDecimal.ZERO }
                ?: fail(WalletKnsV2PresentationFailure.FeeUnavailable)
        }
        // Commit fee is a flat 2 for small fees, otherwise the fee plus 5 % rounded to a whole unit.
        val commit = if (inscriber <= BigDecimal.ONE) {
            BigDecimal("2")
        } else {
            // Example: a fee of 10 gives 10.5, rounded to 11; reserved domains have a fee of 0 and
            // so get the flat 2.
            inscriber.multiply(BigDecimal("1.05")).setScale(0, RoundingMode.HALF_UP)
        }
        return WalletKnsV2DomainQuote(
            domain = "$canonical.kas",
            commitSompi = commit.sompi(),
            revealSompi = inscriber.sompi(),
            maxFeeSompi = MaximumNetworkFeeSompi,
            isReservedDomain = availability.isReservedDomain,
        )
    }

    fun canonicalLabel(raw: String): String {
        // Example: " Foo.KAS " becomes "foo", while "a.kas.kas" still holds a dot after one suffix
        // is stripped and is rejected below.
        var value = raw.trim().lowercase(Locale.US)
        if (value.endsWith(".kas")) {
            value = value.dropLast(4)
        }
        val bytes = value.toByteArray(Charsets.UTF_8)
        // An empty string means rejected; every allowed character is ASCII, so the 252-byte cap is
        // also a 252-character cap.
        if (bytes.isEmpty() || bytes.size > 252 || bytes.first() == '-'.code.toByte() || bytes.last() == '-'.code.toByte()) {
            return ""
        }
        // Only lowercase ASCII letters, digits and hyphens are allowed.
        if (bytes.any { byte ->
                val value = byte.toInt() and 0xff
                value != '-'.code && value !in '0'.code..'9'.code && value !in 'a'.code..'z'.code
            }
        ) return ""
        return value
    }

    private fun BigDecimal.sompi(): Long {
        // Example: 1.5 becomes 150_000_000; any failure during conversion is reported as
        // FeeUnavailable.
        val converted: BigInteger = runCatching {
            multiply(BigDecimal("100000000")).setScale(0, RoundingMode.HALF_UP).toBigIntegerExact()
        }.getOrElse {
            fail(WalletKnsV2PresentationFailure.FeeUnavailable)
        }
        // A value needing more than 63 bits would not fit a positive Long.
        if (converted.signum() < 0 || converted.bitLength() > 63) {
            fail(WalletKnsV2PresentationFailure.FeeUnavailable)
        }
        return converted.toLong()
    }

    private fun fail(failure: WalletKnsV2PresentationFailure): Nothing =
        throw WalletKnsV2PresentationException(failure)
}
