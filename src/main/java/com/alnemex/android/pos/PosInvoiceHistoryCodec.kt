/*
 * Converts invoice history entries to and from a JSON array string so they can be stored as text.
 * encode writes one object per entry. decode is lenient: unparseable text gives an empty list,
 * items without an invoiceId are dropped, and missing fields get defaults, so a round trip keeps
 * every entry that has an id.
 */
package com.alnemex.android.pos

import org.json.JSONArray
import org.json.JSONObject

object PosInvoiceHistoryCodec {
    fun encode(entries: List<PosInvoiceHistoryEntry>): String {
        val array = JSONArray()
        // amountSompi goes in as a decimal string, because ULong values above Long.MAX_VALUE only
        // fit as text. With org.json, putting a null value removes the key, so null fields are
        // simply absent.
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("invoiceId", entry.invoiceId)
                    .put("title", entry.title)
                    .put("merchantDisplayName", entry.merchantDisplayName)
                    .put("amountSompi", entry.amountSompi.toString())
                    .put("status", entry.status)
                    .put("network", entry.network)
                    .put("transactionId", entry.transactionId)
                    .put("documentOriginalFilename", entry.documentOriginalFilename)
                    .put("documentPublicUrl", entry.documentPublicUrl)
                    .put("fiatSummary", entry.fiatSummary)
                    .put("exchangeRateSummary", entry.exchangeRateSummary)
                    .put("paidAt", entry.paidAt)
                    .put("paidByAddress", entry.paidByAddress)
                    .put("updatedAtMillis", entry.updatedAtMillis),
            )
        }
        return array.toString()
    }

    fun decode(raw: String?): List<PosInvoiceHistoryEntry> {
        // Null, empty or whitespace-only input gives an empty list.
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return emptyList()
        // Malformed JSON, or a top level that is not an array, gives an empty list instead of an
        // exception.
        val array = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                // Array elements that are not objects are skipped.
                val item = array.optJSONObject(index) ?: continue
                val invoiceId = item.optString("invoiceId").trim()
                // An entry needs an invoice id; entries without one are dropped.
                if (invoiceId.isEmpty()) continue
                // {"invoiceId":"a"} decodes with amount 0, status "open", network "mainnet",
                // updatedAtMillis 0 and empty title and merchant name; an unparseable amount also
                // becomes 0.
                add(
                    PosInvoiceHistoryEntry(
                        invoiceId = invoiceId,
                        title = item.optString("title"),
                        merchantDisplayName = item.optString("merchantDisplayName"),
                        amountSompi = item.optString("amountSompi").toULongOrNull() ?: 0u,
                        status = item.optString("status").ifBlank { "open" },
                        network = item.optString("network").ifBlank { "mainnet" },
                        transactionId = item.optNullableString("transactionId"),
                        documentOriginalFilename = item.optNullableString("documentOriginalFilename"),
                        documentPublicUrl = item.optNullableString("documentPublicUrl"),
                        fiatSummary = item.optNullableString("fiatSummary"),
                        exchangeRateSummary = item.optNullableString("exchangeRateSummary"),
                        paidAt = item.optNullableString("paidAt"),
                        paidByAddress = item.optNullableString("paidByAddress"),
                        updatedAtMillis = item.optLong("updatedAtMillis", 0L),
                    ),
                )
            }
        }
    }

    /**
     * The isNull check is needed because optString turns a JSON null into the text "null". Values
     * are trimmed, and blank ones become null.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (has(name) && !isNull(name)) optString(name).trim().takeIf { it.isNotEmpty() } else null
}
