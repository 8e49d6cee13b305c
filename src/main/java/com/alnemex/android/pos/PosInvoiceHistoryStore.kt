/*
 * Keeps a newest-first POS invoice history, capped in size, as one codec-encoded string in private
 * SharedPreferences. Every upsert reads the whole stored list, merges the entry, sorts and trims
 * it, then writes the full list back. Both upsert overloads end in the entry-based one, and the
 * write runs inside WalletV2AdvancedPersistenceGate.withExternalMutation.
 */
package com.alnemex.android.pos

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate

class PosInvoiceHistoryStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        prefsName,
        Context.MODE_PRIVATE
    )

    fun load(): List<PosInvoiceHistoryEntry> =
        PosInvoiceHistoryCodec.decode(prefs.getString(entriesKey, null))

    /**
     * Builds the summaries once at save time, so history keeps the texts from that moment;
     * updatedAtMillis defaults to the current time.
     */
    fun upsert(invoice: PaymentInvoiceRecord, updatedAtMillis: Long = System.currentTimeMillis()): List<PosInvoiceHistoryEntry> =
        upsert(
            PosInvoiceHistoryEntry(
                invoiceId = invoice.invoiceId,
                title = invoice.title,
                merchantDisplayName = invoice.merchantDisplayName,
                amountSompi = invoice.amountSompi,
                status = invoice.effectiveStatus,
                network = invoice.network,
                transactionId = invoice.transactionId,
                documentOriginalFilename = invoice.documentOriginalFilename,
                documentPublicUrl = invoice.documentPublicUrl,
                fiatSummary = invoice.fiatSummary(),
                exchangeRateSummary = invoice.exchangeRateSummary(),
                paidAt = invoice.paidAt,
                paidByAddress = invoice.paidByAddress,
                updatedAtMillis = updatedAtMillis
            )
        )

    // Replaces any entry with the same invoice id; keeps the newest entries, capped at maxEntries.
    fun upsert(entry: PosInvoiceHistoryEntry): List<PosInvoiceHistoryEntry> {
        // The new entry goes first, so the stable sort keeps it ahead of an entry with an equal
        // timestamp; with 50 stored and a new id, the oldest of 51 is dropped.
        val next = (listOf(entry) + load().filterNot { it.invoiceId == entry.invoiceId })
            .sortedByDescending { it.updatedAtMillis }
            .take(maxEntries)
        WalletV2AdvancedPersistenceGate.withExternalMutation {
            prefs.edit()
                .putString(entriesKey, PosInvoiceHistoryCodec.encode(next))
                .apply()
        }
        // Returns the merged list, so callers need not reload after apply().
        return next
    }

    private companion object {
        const val prefsName = "alnemex_pos_invoice_history_v1"
        const val entriesKey = "entries"
        const val maxEntries = 50
    }
}
