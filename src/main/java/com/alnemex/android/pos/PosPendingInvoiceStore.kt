/*
 * Holds at most one pending invoice link in private shared preferences: save overwrites the stored
 * link and its source, and consume reads them once and clears them. A stored source name that no
 * longer parses as a PaymentInvoiceLinkSource falls back to DeepLink.
 */
package com.alnemex.android.pos

import android.content.Context

object PosPendingInvoiceStore {
    private const val preferencesName = "alnemex_pos_pending_invoice"
    private const val keyRawLink = "raw_link"
    private const val keySource = "source"

    data class PendingInvoice(
        val rawLink: String,
        val source: PaymentInvoiceLinkSource
    )

    fun save(
        context: Context,
        rawLink: String,
        source: PaymentInvoiceLinkSource = PaymentInvoiceLinkSource.DeepLink
    ) {
        context.applicationContext
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .edit()
            .putString(keyRawLink, rawLink)
            .putString(keySource, source.name)
            .apply()
    }

    fun consume(context: Context): PendingInvoice? {
        val preferences = context.applicationContext
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        val rawLink = preferences.getString(keyRawLink, null)
            ?.takeIf { it.isNotBlank() }
        val source = preferences.getString(keySource, null)
            ?.let { stored -> runCatching { PaymentInvoiceLinkSource.valueOf(stored) }.getOrNull() }
            ?: PaymentInvoiceLinkSource.DeepLink
        // Keys are removed only when a non-blank link was read, so a blank stored link stays in
        // place and every consume returns null.
        if (rawLink != null) {
            preferences.edit()
                .remove(keyRawLink)
                .remove(keySource)
                .apply()
        }
        return rawLink?.let { PendingInvoice(it, source) }
    }
}
