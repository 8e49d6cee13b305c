/*
 * Fetches the invoice named by the link through the client, passing an empty id when the link has
 * none.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.pos.PaymentInvoiceClient
import com.alnemex.android.pos.PaymentInvoiceLink
import com.alnemex.android.pos.PaymentInvoiceRecord

suspend fun loadInvoiceLoaded(client: PaymentInvoiceClient, link: PaymentInvoiceLink): PaymentInvoiceRecord {
    return client.fetchInvoice(link.invoiceId.orEmpty())
}
