/*
 * Two extensions turn a PaymentInvoiceRecord's totals and KAS exchange rates into short display
 * texts, returning null when the currency or value is missing.
 */
package com.alnemex.android.pos

fun PaymentInvoiceRecord.fiatSummary(): String? {
    val currency = checkoutDisplayCurrency?.uppercase() ?: documentCurrency?.uppercase()
    // The display currency wins over the document currency; for example, "eur" becomes EUR and
    // uses documentGrossTotalEUR, falling back to documentGrossTotal when that is null.
    val gross = when (currency) {
        "EUR" -> documentGrossTotalEUR ?: documentGrossTotal
        "USD" -> documentGrossTotalUSD ?: documentGrossTotal
        else -> documentGrossTotal
    }
    return if (currency.isNullOrBlank() || gross.isNullOrBlank()) null else "$gross $currency"
}

fun PaymentInvoiceRecord.exchangeRateSummary(): String? {
    val fiat = buildList {
        exchangeRateEURPerKas?.takeIf { it.isNotBlank() }?.let { add("1 KAS = $it EUR") }
        exchangeRateUSDPerKas?.takeIf { it.isNotBlank() }?.let { add("1 KAS = $it USD") }
    }
    // When any EUR or USD rate is set, the generic rate is skipped.
    if (fiat.isNotEmpty()) return fiat.joinToString(" · ")

    // Falls back to the generic fiat rate in the document currency.
    val currency = documentCurrency?.uppercase()
    val rate = exchangeRateFiatPerKas
    if (currency.isNullOrBlank() || rate.isNullOrBlank()) return null
    return "1 KAS = $rate $currency"
}
