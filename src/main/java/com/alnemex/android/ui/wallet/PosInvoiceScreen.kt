/*
 * Maps a payment invoice link to the invoice API that serves it and drives the POS screen. The
 * screen emits its elements straight into the caller's layout. A pending link is taken once to
 * seed the link field. Load fetches the invoice on the IO dispatcher and records the API base it
 * came from. Pay hands the invoice, that base and all the state holders to payInvoice. The status
 * line shows the payment message first, else the load message.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.pos.PaymentInvoiceClient
import com.alnemex.android.pos.PaymentInvoiceLink
import com.alnemex.android.pos.PaymentInvoiceLinkSource
import com.alnemex.android.pos.PosInvoiceHistoryStore
import com.alnemex.android.pos.PosPaymentService
import com.alnemex.android.pos.PosPendingInvoiceStore
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val invoiceApiPath = "/api/payment-invoices/v1/invoices"

/**
 * The invoice API a link belongs to: a web link names it (its origin and the invoice API path);
 * a deep link or a bare invoice id goes to the POS host the links name.
 */
internal fun posInvoiceApiBaseUrl(link: PaymentInvoiceLink): String {
    val index = link.raw.indexOf("$invoiceApiPath/")
    return if (index > 0 && link.raw.startsWith("http")) link.raw.substring(0, index) + invoiceApiPath
    else "https://pos.alnemex.app$invoiceApiPath"
}

/**
 * The POS invoice: the link that MainActivity left in the POS inbox (or one typed in), the invoice
 * loaded from it, its payment from this wallet and the invoices paid before.
 */
@Composable
internal fun PosInvoiceScreen(repository: WalletRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read inside remember, so the pending link is taken on the first composition and not again on
    // recomposition.
    val pending = remember { PosPendingInvoiceStore.consume(context) }
    val state = remember { PosTabRetainedUiState(pending?.rawLink.orEmpty()) }
    val historyStore = remember { PosInvoiceHistoryStore(context) }
    val history = remember { mutableStateOf(historyStore.load()) }
    val isPaying = remember { mutableStateOf(false) }
    val operationStatus = remember { mutableStateOf<String?>(null) }
    // Set only after a successful load, so paying uses the API the invoice came from even if the
    // link field was edited since.
    val loadedInvoiceApiBaseUrl = remember { mutableStateOf<String?>(null) }

    Text(alnemexText("POS-Rechnung"), style = MaterialTheme.typography.titleLarge)
    OutlinedTextField(
        value = state.linkText.value,
        onValueChange = { state.linkText.value = it },
        label = { Text(alnemexText("Rechnungslink")) },
        modifier = Modifier.fillMaxWidth(),
    )
    // The source is the pending link's source, else DeepLink, even when the text was typed over.
    Button(
        onClick = {
            val link = PaymentInvoiceLink.fromRaw(state.linkText.value, pending?.source ?: PaymentInvoiceLinkSource.DeepLink)
            val baseUrl = posInvoiceApiBaseUrl(link)
            scope.launch {
                // Clearing the invoice first hides the old invoice and its Pay button while the
                // new one loads.
                state.invoice.value = null
                state.status.value = runCatching {
                    state.invoice.value = withContext(Dispatchers.IO) {
                        loadInvoiceLoaded(PaymentInvoiceClient(baseUrl), link)
                    }
                    loadedInvoiceApiBaseUrl.value = baseUrl
                    // Null clears an earlier error; on failure the localized error text is stored
                    // instead.
                    null
                }.getOrElse { localizedUiError(it, "POS-Rechnung konnte nicht geladen werden.") }
            }
        },
        enabled = !isPaying.value,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(alnemexText("Rechnung laden")) }
    state.invoice.value?.let { invoice ->
        Column {
            Text(invoice.title.ifBlank { alnemexText("POS-Rechnung") } + " · " + invoice.merchantDisplayName)
            // amountSompi is shown in units of 10^8 per KAS with eight padded decimals: 150000000
            // shows 1.50000000 KAS, and 5 shows 0.00000005 KAS.
            Text("${invoice.amountSompi / 100_000_000UL}.${(invoice.amountSompi % 100_000_000UL).toString().padStart(8, '0')} KAS")
            Text(alnemexText("Status") + ": " + invoice.effectiveStatus)
        }
        // Disabled while a payment runs and once the invoice carries a transaction id.
        Button(
            onClick = {
                state.pendingPaymentInvoice.value = invoice
                scope.launch {
                    // Without a recorded base, a base is derived again from the current link text.
                    payInvoice(
                        PosPaymentService(PaymentInvoiceClient(loadedInvoiceApiBaseUrl.value ?: posInvoiceApiBaseUrl(PaymentInvoiceLink.fromRaw(state.linkText.value)))),
                        repository, invoice, isPaying, operationStatus, historyStore, state.invoice, history,
                        state.activePaymentOverlayInvoice, state.status, state.pendingPaymentInvoice,
                    )
                }
            },
            enabled = !isPaying.value && invoice.transactionId == null,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(alnemexText("Bezahlen")) }
    }
    (operationStatus.value ?: state.status.value)?.let { Text(it) }
    // Each status is passed through alnemexText for display.
    history.value.forEach { entry -> Text(entry.effectiveTitle + ": " + alnemexText(entry.status)) }
}
