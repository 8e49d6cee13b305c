/*
 * Turns a raw link string into a PaymentInvoiceLink that holds the invoice id it found and whether
 * the link matched a known shape. fromRaw trims the input and tries java.net.URI. Text that URI
 * rejects is taken whole as the id. For a parsed URI it decodes the query into a map and checks
 * scheme, host and path against deep-link and web-link patterns. It then takes the id from the
 * query first and from path segments second.
 */
package com.alnemex.android.pos

import java.net.URI
import java.net.URLDecoder

data class PaymentInvoiceLink(
    val raw: String,
    val source: PaymentInvoiceLinkSource,
    val invoiceId: String?,
    val isRecognized: Boolean,
) {
    val canLoadInvoice: Boolean
        get() = !invoiceId.isNullOrBlank()

    companion object {
        fun fromRaw(raw: String, source: PaymentInvoiceLinkSource = PaymentInvoiceLinkSource.DeepLink): PaymentInvoiceLink {
            val trimmed = raw.trim()
            // Empty input gives a null id and an unrecognized link.
            if (trimmed.isEmpty()) return PaymentInvoiceLink(trimmed, source, invoiceId = null, isRecognized = false)
            // Only text that URI rejects reaches this branch, for example "inv 42" with its space;
            // that text becomes the id "inv 42" and is marked recognized with no pattern check.
            val uri = runCatching { URI(trimmed) }.getOrNull() ?: run {
                return PaymentInvoiceLink(
                    raw = trimmed,
                    source = source,
                    invoiceId = normalizedInvoiceId(trimmed),
                    isRecognized = true,
                )
            }
            val query = parseQuery(uri.rawQuery)
            // Lowercasing applies only to matching. Ids are cut from uri.path, so they keep their
            // case.
            val scheme = uri.scheme.orEmpty().lowercase()
            val host = uri.host.orEmpty().lowercase()
            val path = uri.path.orEmpty().lowercase()

            val recognizedDeepLink = scheme in setOf("alnemex", "kachat", "alnemex-pos") &&
                host == "pay" &&
                (path == "/invoice" || path == "/pay" || path.isEmpty() || path.count { it == '/' } == 1)
            val recognizedWebLink = scheme in setOf("https", "http") &&
                host in setOf("alnemex.app", "pos.alnemex.app") &&
                (
                    path == "/pay" ||
                        path == "/payment" ||
                        path == "/payment-request" ||
                        path.startsWith("/api/payment-invoices/v1/invoices/")
                    )
            // The query is tried first, with keys in the order "", "invoiceId", "invoice"; the
            // empty key comes from a query such as "?=abc".
            val invoiceId = normalizedInvoiceId(
                query.pick("", "invoiceId", "invoice")
                    ?: if (path.startsWith("/api/payment-invoices/v1/invoices/")) {
                        // The id is the first segment after the four API prefix segments.
                        uri.pathSegments().drop(4).firstOrNull()
                    } else if (recognizedDeepLink && path !in setOf("", "/invoice", "/pay")) {
                        uri.pathSegments().firstOrNull()
                    } else {
                        null
                    },
            )
            // The link counts as recognized only when it both matches a pattern and yields an id.
            return PaymentInvoiceLink(
                raw = trimmed,
                source = source,
                invoiceId = invoiceId,
                isRecognized = (recognizedDeepLink || recognizedWebLink) && invoiceId != null,
            )
        }

        private fun normalizedInvoiceId(raw: String?): String? = raw
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        // Returns the first non-blank trimmed value, so an empty invoiceId= falls through to
        // invoice.
        private fun Map<String, String>.pick(vararg keys: String): String? {
            for (key in keys) {
                this[key]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            }
            return null
        }

        // Items without '=' get an empty value. For repeated keys, toMap keeps the last one:
        // "a=1&a=2" gives a→2.
        private fun parseQuery(rawQuery: String?): Map<String, String> {
            if (rawQuery.isNullOrBlank()) return emptyMap()
            return rawQuery.split('&')
                .mapNotNull { item ->
                    if (item.isBlank()) return@mapNotNull null
                    val parts = item.split('=', limit = 2)
                    val key = parts[0].urlDecode()
                    val value = parts.getOrElse(1) { "" }.urlDecode()
                    key to value
                }
                .toMap()
        }

        // Blank pieces are dropped, so leading or doubled slashes give no empty segments.
        private fun URI.pathSegments(): List<String> = path
            ?.split('/')
            ?.filter { it.isNotBlank() }
            ?: emptyList()

        // With URLDecoder, a '+' becomes a space.
        private fun String.urlDecode(): String = URLDecoder.decode(this, Charsets.UTF_8.name())
    }
}
