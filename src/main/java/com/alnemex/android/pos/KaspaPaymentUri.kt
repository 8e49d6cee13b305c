/*
 * Builds and recognizes Kaspa payment URIs carrying an amount; build normalizes the address,
 * converts sompi to KAS and appends the result as a query parameter.
 */
package com.alnemex.android.pos

import java.math.BigDecimal
import java.math.RoundingMode

object KaspaPaymentUri {
    fun build(recipientAddress: String, amountSompi: ULong): String? {
        val normalizedAddress = normalizeAddress(recipientAddress) ?: return null
        if (amountSompi == 0UL) return null

        // Eight decimal places: 150000000 sompi gives 1.5, and toPlainString keeps 1000000000 as
        // 10 rather than 1E+1.
        val amountKAS = BigDecimal(amountSompi.toString())
            .movePointLeft(8)
            .setScale(8, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString()

        return "$normalizedAddress?amount=$amountKAS"
    }

    fun isSupported(uri: String): Boolean {
        val lower = uri.trim().lowercase()
        val hasKaspaScheme = lower.startsWith("kaspa:") || lower.startsWith("kaspatest:")
        if (!hasKaspaScheme) return false

        // Matching is case-insensitive; the URI needs an amount parameter of digits with an
        // optional fraction, like ?amount=1.5.
        return lower.contains("?") && Regex("""[?&]amount=[0-9]+(\.[0-9]+)?""").containsMatchIn(lower)
    }

    private fun normalizeAddress(raw: String): String? {
        val trimmed = raw.trim().lowercase()
        if (trimmed.isEmpty()) return null
        if (trimmed.startsWith("kaspa:") || trimmed.startsWith("kaspatest:")) {
            return trimmed
        }

        if (!trimmed.startsWith("") && !trimmed.startsWith("")) return null

        return "kaspa:$trimmed"
    }
}
