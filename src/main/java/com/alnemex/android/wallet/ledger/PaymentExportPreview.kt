/*
 * Builds the summary shown before a payment export is shared: its period, network, quote currency,
 * counts, encoded size and the kinds of data it reveals. make takes a PaymentExportDocument, the
 * chosen format, the number of selected ownership addresses and the encoded byte count, and
 * derives every field from them. It decides the disclosure fields by scanning the document's
 * summary and transactions. It then emits them in the declaration order of
 * PaymentExportDisclosureField.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork

data class PaymentExportPreview(
    val recipient: PaymentExportRecipient,
    val privacyLevel: PaymentExportPrivacyLevel,
    val format: PaymentExportFormat,
    val network: KaspaNetwork,
    val quoteCurrency: String,
    val periodStartMillis: Long,
    val periodEndExclusiveMillis: Long,
    val exportedAtMillis: Long,
    val paymentEventCount: Int,
    val transactionRowCount: Int,
    val selectedOwnershipAddressCount: Int,
    val attachmentCount: Int,
    val encodedDocumentByteCount: Int,
    val disclosureFields: List<PaymentExportDisclosureField>
) {

    companion object {
        fun make(
            document: PaymentExportDocument,
            format: PaymentExportFormat,
            selectedOwnershipAddressCount: Int,
            encodedDocumentByteCount: Int
        ): PaymentExportPreview {
            val disclosureFields = linkedSetOf<PaymentExportDisclosureField>()
            // Aggregate totals are disclosed in every export, even one with no transaction rows.
            disclosureFields += PaymentExportDisclosureField.AggregatePaymentTotals
            // Fiat values are listed only when the summary counts at least one valued event.
            if (document.summary.valuedEventCount > 0) {
                disclosureFields += PaymentExportDisclosureField.FiatValues
            }
            if (document.transactions.isNotEmpty()) {
                disclosureFields += PaymentExportDisclosureField.TransactionIdentifiers
                disclosureFields += PaymentExportDisclosureField.ExactTimestamps
                disclosureFields += PaymentExportDisclosureField.Classifications
            }
            // A missing fee counts as zero, so only rows with a positive fee disclose network
            // fees.
            if (document.transactions.any { (it.paymentNetworkFeeSompi ?: 0L) > 0L }) {
                disclosureFields += PaymentExportDisclosureField.PaymentNetworkFees
            }
            // Any one of request id, counterparty label or memo on any row is enough.
            if (document.transactions.any { it.eventEvidence?.paymentRequestId != null || it.eventEvidence?.counterpartyLabel != null || it.eventEvidence?.memo != null }) {
                disclosureFields += PaymentExportDisclosureField.LocalPaymentMetadata
            }
            if (document.transactions.any { it.eventEvidence?.counterpartyAddress != null || it.eventEvidence?.sourceAddress != null }) {
                disclosureFields += PaymentExportDisclosureField.PaymentAddresses
            }
            if (document.transactions.any { it.valuation?.evidence != null }) {
                disclosureFields += PaymentExportDisclosureField.PriceEvidence
            }
            if (document.transactions.any { it.acquisition?.evidence != null }) {
                disclosureFields += PaymentExportDisclosureField.AcquisitionEvidence
            }
            if (selectedOwnershipAddressCount > 0) {
                disclosureFields += PaymentExportDisclosureField.OwnershipProofs
            }

            // The recipient is fixed to the native share sheet. paymentEventCount adds incoming
            // and outgoing events, so 3 incoming and 2 outgoing give 5 whatever the row count.
            // attachmentCount is 2 when ownership addresses are selected and 1 otherwise.
            // Filtering entries by set membership makes the output order independent of the order
            // fields were added.
            return PaymentExportPreview(
                recipient = PaymentExportRecipient.NativeShareSheet,
                privacyLevel = document.privacyLevel,
                format = format,
                network = document.network,
                quoteCurrency = document.quoteCurrency,
                periodStartMillis = document.periodStartMillis,
                periodEndExclusiveMillis = document.periodEndExclusiveMillis,
                exportedAtMillis = document.exportedAtMillis,
                paymentEventCount = document.summary.incomingEventCount + document.summary.outgoingEventCount,
                transactionRowCount = document.transactions.size,
                selectedOwnershipAddressCount = selectedOwnershipAddressCount,
                attachmentCount = if (selectedOwnershipAddressCount > 0) 2 else 1,
                encodedDocumentByteCount = encodedDocumentByteCount,
                disclosureFields = PaymentExportDisclosureField.entries.filter { it in disclosureFields }
            )
        }
    }
}
