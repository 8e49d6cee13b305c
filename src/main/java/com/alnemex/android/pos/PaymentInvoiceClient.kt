/*
 * Fetches and completes payment invoices on a JSON HTTP service through a pluggable transport.
 * Each call builds its URL from the base and the encoded invoice id, and parseResponse turns the
 * reply into a JSON object or throws PaymentInvoiceException; the invoice object is then mapped
 * into PaymentInvoiceRecord.
 */
package com.alnemex.android.pos

import java.net.URLEncoder
import org.json.JSONObject

class PaymentInvoiceClient(
    private val baseUrl: String,
    private val transport: PaymentInvoiceTransport = UrlConnectionPaymentInvoiceTransport(),
) {
    fun fetchInvoice(invoiceId: String): PaymentInvoiceRecord {
        val url = baseUrl.trimEnd(*charArrayOf()) + "/" + pathEncode(invoiceId)
        val payload = parseResponse(transport.getJson(url))
        // A reply without an invoice object throws here, whereas markInvoicePaid returns null for
        // it.
        val invoice = payload.optJSONObject("invoice") ?: throw PaymentInvoiceException("Invoice payload was incomplete.")
        return invoice.toPaymentInvoiceRecord()
    }

    fun markInvoicePaid(
        invoiceId: String,
        completion: PaymentInvoiceCompletion,
    ): PaymentInvoiceRecord? {
        val url = baseUrl.trimEnd(*charArrayOf()) + "/" + pathEncode(invoiceId) + "/complete"
        // The body reports the invoice as paid, with the transaction id, payment time and payer
        // address taken from the completion.
        val body = JSONObject()
            .put("status", "paid")
            .put("transactionId", completion.transactionId)
            .put("paidAt", completion.paidAt)
            .put("paidByAddress", completion.paidByAddress)
            .toString()
        val payload = parseResponse(transport.postJson(url, body))
        return payload.optJSONObject("invoice")?.toPaymentInvoiceRecord()
    }

    private fun parseResponse(response: PaymentInvoiceResponse): JSONObject {
        // Parsing comes first, so a non-JSON body yields the generic unexpected-response message
        // even when the status code is an error.
        val payload = runCatching { JSONObject(response.body) }.getOrElse {
            throw PaymentInvoiceException("Payment service returned an unexpected response.")
        }
        // Any status outside 200..299 throws; the message is taken from error, then detail, then a
        // generic text, so a 404 with {"detail":"Not found"} throws "Not found".
        if (response.statusCode !in 200..299 || !payload.optBoolean("", true)) {
            val message = payload.optString("error")
                .ifBlank { payload.optString("detail") }
                .ifBlank { "Payment service returned ${response.statusCode}." }
            throw PaymentInvoiceException(message)
        }
        return payload
    }

    /**
     * Missing strings become empty, status and network default to open and mainnet, and a missing
     * or non-numeric amountSompi becomes 0. Line items that are not objects or have blank
     * descriptions are dropped.
     */
    private fun JSONObject.toPaymentInvoiceRecord(): PaymentInvoiceRecord = PaymentInvoiceRecord(
        invoiceId = optString("invoiceId"),
        title = optString("title"),
        merchantDisplayName = optString("merchantDisplayName"),
        recipientAddress = optString("recipientAddress"),
        invoiceDate = optNullableString("invoiceDate"),
        recipientName = optNullableString("recipientName"),
        recipientTaxId = optNullableString("recipientTaxId"),
        recipientPostalAddress = optNullableString("recipientPostalAddress"),
        lineItemDescriptions = optJSONArray("lineItems")
            ?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.optString("description")?.trim()?.takeIf { it.isNotEmpty() }
                }
            }
            .orEmpty(),
        amountSompi = optString("amountSompi").toULongOrNull() ?: 0UL,
        memo = optString("memo"),
        status = optString("status", "open"),
        network = optString("network", "mainnet"),
        invoiceNumber = optNullableString("invoiceNumber"),
        documentCurrency = optNullableString("documentCurrency"),
        checkoutDisplayCurrency = optNullableString("checkoutDisplayCurrency"),
        documentGrossTotal = optNullableString("documentGrossTotal"),
        documentGrossTotalEUR = optNullableString("documentGrossTotalEUR"),
        documentGrossTotalUSD = optNullableString("documentGrossTotalUSD"),
        exchangeRateFiatPerKas = optNullableString("exchangeRateFiatPerKas"),
        exchangeRateEURPerKas = optNullableString("exchangeRateEURPerKas"),
        exchangeRateUSDPerKas = optNullableString("exchangeRateUSDPerKas"),
        exchangeRateSource = optNullableString("exchangeRateSource"),
        exchangeRateFetchedAt = optNullableString("exchangeRateFetchedAt"),
        hasDocument = optBoolean("hasDocument", false),
        documentOriginalFilename = optNullableString("documentOriginalFilename"),
        documentPublicUrl = optNullableString("documentPublicURL"),
        transactionId = optNullableString("transactionId"),
        paidAt = optNullableString("paidAt"),
        paidByAddress = optNullableString("paidByAddress"),
        publicUrl = optNullableString("publicURL"),
        deepLinkUrl = optNullableString("deepLinkURL"),
        kaspaPaymentUri = optNullableString("kaspaPaymentURI"),
    )

    /**
     * Absent, JSON null or blank-after-trim values give null; others are trimmed, and non-string
     * values arrive in their text form via optString.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name).trim().takeIf { it.isNotEmpty() }

    /**
     * URLEncoder form-encodes spaces as plus signs, so they are swapped for %20; a literal plus is
     * already %2B, so "INV 7/a" becomes INV%207%2Fa.
     */
    private fun pathEncode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
}
