/*
 * Derives a three-letter quote currency code and its decimal scale from a locale, falling back to
 * EUR and two fraction digits when the platform gives nothing usable.
 */
package com.alnemex.android.wallet.ledger

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

data class PaymentExportProductQuote(
    val currency: String,
    val outputScale: Int,
) {
    companion object {
        fun resolve(locale: Locale): PaymentExportProductQuote {
            val formatted = runCatching { NumberFormat.getCurrencyInstance(locale) }.getOrNull()
            // XXX is the ISO 4217 code for no currency, so that result is treated as missing and
            // Currency.getInstance is tried instead; a failure there yields null.
            val resolvedCurrency = formatted?.currency?.takeIf { it.currencyCode != "XXX" } ?: runCatching {
                Currency.getInstance(locale)
            }.getOrNull()
            val currency = resolvedCurrency
                ?.currencyCode
                ?.trim()
                ?.uppercase(Locale.US)
                ?.takeIf { Regex("[A-Z]{3}").matches(it) }
                ?: "EUR"
            // The scale comes from the same resolved currency; values outside 0..8 fall back to 2,
            // so a pseudo-currency reporting -1 fraction digits gets 2.
            val scale = resolvedCurrency
                ?.defaultFractionDigits
                ?.takeIf { it in 0..8 }
                ?: 2
            return PaymentExportProductQuote(currency = currency, outputScale = scale)
        }
    }
}
