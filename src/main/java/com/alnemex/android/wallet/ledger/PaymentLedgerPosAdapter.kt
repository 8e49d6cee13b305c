/*
 * Turns a point-of-sale invoice paired with a confirmed safe-send record into a payment ledger
 * intent, and cross-checks the invoice against that send before using it. classify first checks
 * two feature availability gates. It then builds the intent through makeIntent and passes it to
 * the classifier, turning thrown errors into failure results. pendingTransactionBinding repeats
 * the same validation before it emits a pending chain binding. economicGroupId and evidenceSha256
 * derive SHA-256 hex digests from invoice fields, so identical fields give identical digests.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.pos.PaymentInvoiceRecord
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.KaspaNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import com.alnemex.android.wallet.send.WalletSafeSendAvailability

object PaymentLedgerPosAdapter {
    fun classify(
        configuration: WalletV2FeatureConfiguration,
        record: PaymentLedgerPosRecord,
    ): PaymentLedgerClassificationResult {
        // The ledger gate takes a KaspaNetwork, while the safe-send gate takes the CoreNetwork
        // value directly, so only the first check needs this conversion.
        val network = record.safeSend.admission.network.toKaspaNetwork()
        if (
            !PaymentLedgerAvailability.isEnabled(configuration, network) ||
            !WalletSafeSendAvailability.isEnabled(configuration, record.safeSend.admission.network)
        ) {
            return PaymentLedgerClassificationResult.Disabled
        }
        return try {
            PaymentLedgerClassifier.classify(configuration, makeIntent(record))
        } catch (error: PaymentLedgerException) {
            // A PaymentLedgerException keeps its own code, such as the InvalidRequest that
            // makeIntent throws.
            PaymentLedgerClassificationResult.Failure(error.code)
        } catch (_: Exception) {
            // Unexpected errors are reported as a failure result instead of propagating.
            PaymentLedgerClassificationResult.Failure(PaymentLedgerFailureCode.InvalidRequest)
        }
    }

    fun makeIntent(record: PaymentLedgerPosRecord): PaymentLedgerIntent {
        val invoice = record.invoice
        val base = PaymentLedgerSafeSendAdapter.makeIntent(record.safeSend)
        // amountSompi is unsigned, so a value above Long.MAX_VALUE, such as 2^63, becomes null
        // instead of wrapping to a negative number. A null amount then fails the comparison with
        // the admission amount below.
        val amount = invoice.amountSompi.takeIf { it <= Long.MAX_VALUE.toULong() }?.toLong()
        val transactionId = invoice.transactionId.normalized()
        val payerAddress = invoice.paidByAddress.normalized()
        // When the safe-send record has no source address, the trimmed payer address from the
        // invoice is used instead.
        val sourceAddress = record.safeSend.sourceAddress ?: payerAddress
        val invoiceId = invoice.invoiceId.toByteArray(Charsets.UTF_8)
        // All of these must hold. The invoice must be paid, and its id must be 1 to 128 bytes,
        // each a printable non-space ASCII byte. Its network, recipient and amount must match the
        // safe-send admission. Its trimmed transaction id must equal the unsigned transaction id
        // and be a canonical hash. It must have a paid-at time, and the timestamps must run
        // authorization, then observation, then recording. A payer address, if present, must be
        // valid for the network and match any source address.
        val valid =
            invoice.effectiveStatus == "paid" &&
                invoiceId.size in 1..128 &&
                invoiceId.all { it in 0x21..0x7e } &&
                invoice.network == base.network.wireName() &&
                invoice.recipientAddress == record.safeSend.admission.recipientAddress &&
                amount == record.safeSend.admission.amountSompi &&
                transactionId != null &&
                transactionId == record.safeSend.confirmation.intent.unsignedTransactionIdHex &&
                PaymentLedgerCanonical.isHash(transactionId) &&
                invoice.paidAt.normalized() != null &&
                record.transactionObservedAtMillis >= record.safeSend.confirmation.authorization.authorizedAtMillis &&
                record.safeSend.recordedAtMillis >= record.transactionObservedAtMillis &&
                (payerAddress == null || PaymentLedgerCanonical.isOptionalAddress(payerAddress, base.network)) &&
                (
                    record.safeSend.sourceAddress == null ||
                        payerAddress == null ||
                        record.safeSend.sourceAddress == payerAddress
                    )
        if (!valid || amount == null) {
            throw PaymentLedgerException(PaymentLedgerFailureCode.InvalidRequest)
        }

        // The origin, evidence kind and direction are fixed for point-of-sale. The counterparty
        // label falls back from merchant name to invoice title to the safe-send label.
        return PaymentLedgerIntent(
            base.walletRootId,
            base.network,
            PaymentLedgerIntentClass.Economic,
            PaymentLedgerOrigin.PointOfSale,
            PaymentLedgerMetadataConfidence.AuthoritativeLocal,
            PaymentLedgerEvidenceKind.PointOfSaleInvoice,
            evidenceSha256(invoice),
            PaymentLedgerDirection.Outgoing,
            base.classification,
            base.outputs,
            base.networkFeeSompi,
            base.expectedAmountSompi,
            economicGroupId(base.walletRootId, invoice),
            base.paymentRequestId,
            base.relationship,
            base.relatedEventId,
            invoice.merchantDisplayName.normalized() ?: invoice.title.normalized() ?: record.safeSend.counterpartyLabel,
            base.counterpartyAddress,
            sourceAddress,
            invoice.memo.normalized() ?: record.safeSend.memo,
            base.occurredAtMillis,
            record.safeSend.recordedAtMillis,
        )
    }

    fun pendingTransactionBinding(record: PaymentLedgerPosRecord): PaymentLedgerChainUpdate {
        // The returned intent is discarded. The call only serves to throw on any mismatch, so a
        // binding is produced only for a record that would also yield an intent.
        makeIntent(record)
        val transactionId = record.invoice.transactionId.normalized()
        // A positive observed time is required here. makeIntent only checks how the timestamps are
        // ordered, so it would accept zero if the authorization time were also zero.
        if (
            record.invoice.effectiveStatus != "paid" ||
            transactionId == null ||
            !PaymentLedgerCanonical.isHash(transactionId) ||
            record.transactionObservedAtMillis <= 0
        ) {
            throw PaymentLedgerException(PaymentLedgerFailureCode.InvalidRequest)
        }
        return PaymentLedgerChainUpdate.BindPending(transactionId, record.transactionObservedAtMillis)
    }

    /**
     * The digest covers wallet, network, invoice id, recipient and amount, but not the transaction
     * id. Two payments of the same invoice from one wallet therefore get the same group id.
     */
    fun economicGroupId(walletRootId: String, invoice: PaymentInvoiceRecord): String =
        Hashing.sha256Hex(
            listOf(
                "ALNEMEX_PAYMENT_LEDGER_POS_GROUP_V1",
                walletRootId,
                invoice.network,
                invoice.invoiceId,
                invoice.recipientAddress,
                invoice.amountSompi.toString(),
            ).joinToString("\n"),
        )

    fun evidenceSha256(invoice: PaymentInvoiceRecord): String {
        val fields = mutableListOf(
            "ALNEMEX_PAYMENT_LEDGER_POS_EVIDENCE_V1",
            textField("invoice_id", invoice.invoiceId),
            textField("title", invoice.title),
            textField("merchant_display_name", invoice.merchantDisplayName),
            textField("recipient_address", invoice.recipientAddress),
            textField("invoice_date", invoice.invoiceDate),
            textField("recipient_name", invoice.recipientName),
            textField("recipient_tax_id", invoice.recipientTaxId),
            textField("recipient_postal_address", invoice.recipientPostalAddress),
            "line_item_count=${invoice.lineItemDescriptions.size}",
            "amount_sompi=${invoice.amountSompi}",
            textField("memo", invoice.memo),
            textField("status", invoice.effectiveStatus),
            textField("network", invoice.network),
            textField("invoice_number", invoice.invoiceNumber),
            textField("document_currency", invoice.documentCurrency),
            textField("checkout_display_currency", invoice.checkoutDisplayCurrency),
            textField("document_gross_total", invoice.documentGrossTotal),
            textField("document_gross_total_eur", invoice.documentGrossTotalEUR),
            textField("document_gross_total_usd", invoice.documentGrossTotalUSD),
            textField("exchange_rate_fiat_per_kas", invoice.exchangeRateFiatPerKas),
            textField("exchange_rate_eur_per_kas", invoice.exchangeRateEURPerKas),
            textField("exchange_rate_usd_per_kas", invoice.exchangeRateUSDPerKas),
            textField("exchange_rate_source", invoice.exchangeRateSource),
            textField("exchange_rate_fetched_at", invoice.exchangeRateFetchedAt),
            "has_document=${if (invoice.hasDocument) 1 else 0}",
            textField("document_original_filename", invoice.documentOriginalFilename),
            textField("document_public_url", invoice.documentPublicUrl),
            textField("transaction_id", invoice.transactionId),
            textField("paid_at", invoice.paidAt),
            textField("paid_by_address", invoice.paidByAddress),
            textField("public_url", invoice.publicUrl),
            textField("deep_link_url", invoice.deepLinkUrl),
            textField("kaspa_payment_uri", invoice.kaspaPaymentUri),
        )
        // Line items follow the fixed fields and carry their index in the field name. The earlier
        // line_item_count field also records how many there are.
        invoice.lineItemDescriptions.forEachIndexed { index, value ->
            fields.add(textField("line_item_$index", value))
        }
        return Hashing.sha256Hex(fields.joinToString("\n"))
    }

    /**
     * Each value is prefixed with its UTF-8 byte length, so "café" becomes "title=5:café". Null
     * becomes "-1:", which keeps it distinct from an empty string ("0:").
     */
    private fun textField(name: String, value: String?): String =
        if (value == null) {
            "$name=-1:"
        } else {
            val bytes = value.toByteArray(Charsets.UTF_8)
            "$name=${bytes.size}:$value"
        }

    /**
     * Returns null for null, empty or whitespace-only input, and the trimmed text otherwise.
     */
    private fun String?.normalized(): String? =
        this?.trim()?.takeIf { it.isNotEmpty() }

    private fun CoreNetwork.toKaspaNetwork(): KaspaNetwork = when (this) {
        CoreNetwork.Mainnet -> KaspaNetwork.Mainnet
        CoreNetwork.Testnet -> KaspaNetwork.Testnet
    }

    /**
     * For example, Mainnet gives "mainnet", which is compared against the invoice's network
     * string.
     */
    private fun KaspaNetwork.wireName(): String = name.lowercase()
}
