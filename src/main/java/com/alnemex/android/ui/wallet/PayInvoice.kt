/*
 * Pays an invoice through the POS service while updating Compose state for progress, status,
 * overlay and history. payInvoice raises the busy flags and calls the service. It hands any
 * returned invoice to rememberInvoice, then puts that invoice, or the target carrying the new
 * transaction id, into the overlay. Failures become a localized status message, and the finally
 * block clears the progress text, paying flag and pending invoice either way.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.pos.PaymentInvoiceRecord
import com.alnemex.android.pos.PosInvoiceHistoryEntry
import com.alnemex.android.pos.PosInvoiceHistoryStore
import com.alnemex.android.pos.PosPaymentService
import com.alnemex.android.wallet.WalletRepository

suspend fun payInvoice(
    service: PosPaymentService,
    repository: WalletRepository,
    target: PaymentInvoiceRecord,
    isPaying: MutableState<Boolean>,
    operationStatus: MutableState<String?>,
    historyStore: PosInvoiceHistoryStore,
    invoiceState: MutableState<PaymentInvoiceRecord?>,
    historyState: MutableState<List<PosInvoiceHistoryEntry>>,
    activeOverlayState: MutableState<PaymentInvoiceRecord?>,
    statusState: MutableState<String?>,
    pendingState: MutableState<PaymentInvoiceRecord?>,
) {
    // Raised before the service call; the finally block lowers it whether the payment succeeds or
    // fails.
    isPaying.value = true
    operationStatus.value = alnemexText("Zahlung wird vorbereitet...")
    try {
            val result = service.payInvoice(repository, target)
            result.invoice?.let { paidInvoice ->
                rememberInvoice(historyStore, invoiceState, historyState, activeOverlayState, paidInvoice)
            }
            // Without a returned invoice, show the target carrying the new transaction id.
            val overlayInvoice = result.invoice ?: target.copy(transactionId = result.txId)
            activeOverlayState.value = overlayInvoice
            // Shows only the first 12 characters of the transaction id, followed by an ellipsis.
            statusState.value = alnemexText("Bezahlt") + ": " + result.txId.take(12) + "..."
        } catch (error: Throwable) {
            // Catching Throwable means any failure from the service or from rememberInvoice ends
            // up as this status text.
            statusState.value = localizedUiError(error, "POS-Zahlung fehlgeschlagen.")
        } finally {
            operationStatus.value = null
            isPaying.value = false
            pendingState.value = null
        }
}

/**
 * Keeps a paid invoice: it becomes the current invoice, goes into the stored history, and replaces
 * the overlay's copy when the overlay shows the same invoice.
 */
internal fun rememberInvoice(
    historyStore: PosInvoiceHistoryStore,
    invoiceState: MutableState<PaymentInvoiceRecord?>,
    historyState: MutableState<List<PosInvoiceHistoryEntry>>,
    activeOverlayState: MutableState<PaymentInvoiceRecord?>,
    invoice: PaymentInvoiceRecord,
) {
    invoiceState.value = invoice
    historyState.value = historyStore.upsert(invoice)
    // The overlay is replaced only when it already shows an invoice with the same id, so a null
    // overlay or a different invoice stays as it is.
    if (activeOverlayState.value?.invoiceId == invoice.invoiceId) activeOverlayState.value = invoice
}
