/*
 * Pays a point-of-sale invoice from the stored wallet by signing and broadcasting a Kaspa
 * transaction that sends the invoice amount to the recipient address and carries a JSON payload
 * describing the invoice. payInvoice loads the wallet, validates the invoice against the wallet
 * network, and derives a starting fee multiplier from the fee settings and an optional mempool
 * size hint. It then hands the first signed transaction to submitWithRetry. That loop waits and
 * resubmits on spend conflicts or orphans, and on low-fee rejections it re-signs with a higher
 * multiplier. After submission the invoice is marked paid through the invoice client, with a
 * locally updated copy used when the client returns null.
 */
package com.alnemex.android.pos

import com.alnemex.android.chat.PendingMessageUtxoCache
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.protocol.Hex
import com.alnemex.android.wallet.FallbackKaspaUtxoSource
import com.alnemex.android.wallet.KaspaAutomaticMempoolHintResolver
import com.alnemex.android.wallet.KaspaFeeEscalationPolicy
import com.alnemex.android.wallet.KaspaFeePolicyRuntimeSettings
import com.alnemex.android.wallet.KaspaFeePolicySettings
import com.alnemex.android.wallet.KaspaGrpcNodeClient
import com.alnemex.android.wallet.KaspaMempoolInfoSource
import com.alnemex.android.wallet.KaspaSubmitErrorClassifier
import com.alnemex.android.wallet.KaspaTransactionBroadcaster
import com.alnemex.android.wallet.KaspaUtxoSource
import com.alnemex.android.wallet.ToccataVGate
import com.alnemex.android.wallet.WalletRepository
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Collaborators are injected with defaults. mempoolInfoSource defaults to the broadcaster only
 * when the broadcaster also implements KaspaMempoolInfoSource, and to null otherwise.
 */
class PosPaymentService(
    private val invoiceClient: PaymentInvoiceClient,
    private val utxoSource: KaspaUtxoSource = FallbackKaspaUtxoSource(),
    private val broadcaster: KaspaTransactionBroadcaster = KaspaGrpcNodeClient(),
    private val mempoolInfoSource: KaspaMempoolInfoSource? = broadcaster as? KaspaMempoolInfoSource,
    private val settingsProvider: () -> KaspaFeePolicySettings = { KaspaFeePolicyRuntimeSettings.current() }
) {
    suspend fun payInvoice(
        walletRepository: WalletRepository,
        invoice: PaymentInvoiceRecord
    ): PosPaymentResult {
        // A missing wallet throws PaymentInvoiceException before any validation, fee or network
        // work starts.
        val wallet = withContext(Dispatchers.IO) { walletRepository.loadStoredWallet() }
            ?: throw PaymentInvoiceException("Wallet fehlt.")
        // Validation runs before UTXOs are fetched, so a bad invoice never reaches signing.
        validateInvoice(invoice, wallet.network)

        // The settings are read once here and reused by every retry of this payment.
        val settings = settingsProvider().normalized
        val mempoolSize = mempoolSizeHint(settings)
        val toccataGate = ToccataVGate.resolve()
        // This is only the starting policy; submitWithRetry may replace it after a low-fee
        // rejection.
        val feePolicy = toccataGate.nativePolicy
        // Retry attempt 0 without forced escalation gives the baseline multiplier for the first
        // attempt.
        val currentFeeMultiplier = feeMultiplier(
            settings = settings,
            mempoolSize = mempoolSize,
            retryAttempt = 0,
            forceEscalation = false
        )
        val signedTransaction = prepareTransaction(
            privateKeyHex = wallet.privateKeyHex,
            senderAddress = wallet.address,
            invoice = invoice,
            feeMultiplier = currentFeeMultiplier,
            feePolicy = feePolicy
        )
        // The returned id may come from a classified submit error that reports the transaction as
        // already accepted, not only from a clean submit.
        val transactionId = submitWithRetry(
            privateKeyHex = wallet.privateKeyHex,
            senderAddress = wallet.address,
            invoice = invoice,
            initialTransaction = signedTransaction,
            initialFeePolicy = feePolicy,
            initialFeeMultiplier = currentFeeMultiplier,
            settings = settings,
            mempoolSize = mempoolSize
        )
        // One timestamp is shared by the completion sent to the server and by the local fallback
        // copy.
        val paidAt = Instant.now().toString()
        val updatedInvoice = withContext(Dispatchers.IO) {
            invoiceClient.markInvoicePaid(
                invoiceId = invoice.invoiceId,
                completion = PaymentInvoiceCompletion(
                    transactionId = transactionId,
                    paidAt = paidAt,
                    paidByAddress = wallet.address
                )
            )
        }

        // A null from markInvoicePaid does not fail the payment. The result then carries the
        // original invoice with the transaction id and paidAt filled in.
        return PosPaymentResult(
            txId = transactionId,
            invoice = updatedInvoice ?: invoice.copy(transactionId = transactionId, paidAt = paidAt)
        )
    }

    private suspend fun prepareTransaction(
        privateKeyHex: String,
        senderAddress: String,
        invoice: PaymentInvoiceRecord,
        feeMultiplier: Double,
        feePolicy: NativeKaspaFeePolicy
    ): NativeSignedContextualMessageTransaction {
        val scriptPublicKeyHex = NativeAlneMexCore.kaspaScriptPublicKeyHex(senderAddress)
        // Pending outputs for the sender's script public key are merged with the fetched outputs
        // below.
        val cachedUtxos = PendingMessageUtxoCache.list(scriptPublicKeyHex)
        // A failed fetch is tolerated only while pending outputs from the cache are available.
        val fetchedUtxos = withContext(Dispatchers.IO) {
            runCatching { utxoSource.fetchUtxos(senderAddress) }
        }.getOrElse { error ->
            if (cachedUtxos.isEmpty()) throw error
            emptyList()
        }
        // Fetched outputs come first, so distinctBy keeps the fetched entry when an outpoint
        // appears in both lists. The key lowercases the transaction id, so "AB…:0" and "ab…:0"
        // count as one outpoint. Coinbase outputs are always excluded.
        val utxos = (fetchedUtxos + cachedUtxos)
            .filterNot { it.isCoinbase }
            .distinctBy { "${it.transactionIdHex.lowercase()}:${it.index}" }
            .sortedWith(posUtxoComparator)
        // This also triggers when every candidate was coinbase, not only when both sources were
        // empty.
        if (utxos.isEmpty()) {
            throw IllegalArgumentException("Keine spendierbaren UTXOs gefunden. Bitte kurz warten und erneut zahlen.")
        }
        // The payload is the UTF-8 bytes of the invoice JSON, hex-encoded. The signed result is
        // flagged as a payment through copy.
        return NativeAlneMexCore.signRecipientPayloadTransaction(
            privateKeyHex = privateKeyHex,
            senderAddress = senderAddress,
            recipientAddress = invoice.recipientAddress,
            recipientAmountSompi = invoice.amountSompi,
            payloadHex = Hex.encode(posPayload(invoice).toByteArray()),
            utxos = utxos,
            feeMultiplier = feeMultiplier,
            feePolicy = feePolicy
        ).copy(isPayment = true)
    }

    // Submits until one of three things happens: success, an accepted-id error, or an error that
    // exhausts its retry budget. Spend-conflict retries resubmit the same signed transaction.
    // Low-fee retries re-fetch UTXOs and re-sign.
    private suspend fun submitWithRetry(
        privateKeyHex: String,
        senderAddress: String,
        invoice: PaymentInvoiceRecord,
        initialTransaction: NativeSignedContextualMessageTransaction,
        initialFeePolicy: NativeKaspaFeePolicy,
        initialFeeMultiplier: Double,
        settings: KaspaFeePolicySettings,
        mempoolSize: Long?
    ): String {
        var transaction = initialTransaction
        var feePolicy = initialFeePolicy
        var feeMultiplier = initialFeeMultiplier
        // The two counters have separate budgets: chain retries are capped by the delay table
        // (three), and fee escalations are capped at four.
        var chainTopologyAttempt = 0
        var escalationAttempt = 0
        var feePolicyRefreshed = false

        while (true) {
            try {
                return withContext(Dispatchers.IO) {
                    broadcaster.submitTransaction(transaction)
                }
            } catch (error: Throwable) {
                // A classifier-extracted transaction id means the network already has the
                // transaction, so the id is returned as success.
                KaspaSubmitErrorClassifier.acceptedNetworkTxId(error)?.let { return it }
                // Spend conflicts and orphans usually resolve once the chain catches up.
                if (
                    KaspaSubmitErrorClassifier.isSpendConflictOrOrphan(error) &&
                    chainTopologyAttempt < chainRetryDelaysMillis.size
                ) {
                    // Attempt 0 waits 2000 ms, 1 waits 5000 ms and 2 waits 10000 ms. A fourth
                    // conflict falls through to the checks below, which rethrow it unless it is
                    // also a low-fee rejection.
                    val delayMillis = chainRetryDelaysMillis[chainTopologyAttempt]
                    delay(delayMillis)
                    chainTopologyAttempt += 1
                    continue
                }
                // The error is rethrown in three cases: escalation is disabled, four escalations
                // are already used, or the error is not a low-fee rejection.
                if (
                    !settings.autoFeeEscalationRetryEnabled ||
                    escalationAttempt >= 4 ||
                    !KaspaSubmitErrorClassifier.isLowFeeRejection(error)
                ) {
                    throw error
                }
                // The fee policy is refreshed only on the first low-fee rejection. Later
                // escalations reuse the refreshed policy.
                if (!feePolicyRefreshed) {
                    feePolicy = ToccataVGate.refreshAfterLowFee().nativePolicy
                    feePolicyRefreshed = true
                }
                escalationAttempt += 1
                val previousFeeMultiplier = feeMultiplier
                val configuredFeeMultiplier = feeMultiplier(
                    settings = settings,
                    mempoolSize = mempoolSize,
                    retryAttempt = escalationAttempt,
                    forceEscalation = true
                )
                // A null floor means the error gave no usable hint, and it counts as 1.0 in the
                // maximum below.
                val errorFloor = KaspaSubmitErrorClassifier.lowFeeRetryMultiplierFloor(
                    error = error,
                    currentMultiplier = previousFeeMultiplier,
                    maxFeeMultiplier = settings.adaptiveFeeMaxMultiplier
                )
                val seriesFloor = KaspaFeeEscalationPolicy.nextEscalatedMultiplier(
                    currentMultiplier = previousFeeMultiplier,
                    retryAttempt = escalationAttempt,
                    maxFeeMultiplier = settings.adaptiveFeeMaxMultiplier
                )
                // Taking the maximum means the multiplier never decreases. For example, previous
                // 1.0, configured 1.5, null error floor (1.0) and series floor 1.25 give 1.5.
                feeMultiplier = maxOf(previousFeeMultiplier, configuredFeeMultiplier, errorFloor ?: 1.0, seriesFloor)
                // Rebuilding refetches UTXOs and creates a new payload timestamp, so the re-signed
                // transaction differs from the rejected one beyond its fee.
                transaction = prepareTransaction(
                    privateKeyHex = privateKeyHex,
                    senderAddress = senderAddress,
                    invoice = invoice,
                    feeMultiplier = feeMultiplier,
                    feePolicy = feePolicy
                )
            }
        }
    }

    // A hint is only needed when adaptive fees are on or the proactive boost is positive;
    // otherwise null is returned. A cached size wins over a fetch. Only a non-null fetched size is
    // written back to the cache.
    private suspend fun mempoolSizeHint(settings: KaspaFeePolicySettings): Long? {
        if (!settings.adaptiveFeeEnabled && settings.proactiveFeeBoostPercentage <= 0) return null
        KaspaFeePolicyRuntimeSettings.cachedMempoolSize()?.let { return it }
        val fetched = KaspaAutomaticMempoolHintResolver.fetchOptional(
            source = mempoolInfoSource
        )
        if (fetched != null) {
            KaspaFeePolicyRuntimeSettings.updateMempoolSize(fetched)
        }
        return fetched
    }

    private fun feeMultiplier(
        settings: KaspaFeePolicySettings,
        mempoolSize: Long?,
        retryAttempt: Int,
        forceEscalation: Boolean
    ): Double {
        // Only the multiplier of the escalation decision is used here.
        return KaspaFeeEscalationPolicy.decision(
            settings = settings,
            mempoolSize = mempoolSize,
            retryAttempt = retryAttempt,
            forceEscalation = forceEscalation
        ).feeMultiplier
    }

    // The checks run in order and the first failure throws. The status must equal "open" exactly,
    // while the network match ignores case.
    private fun validateInvoice(invoice: PaymentInvoiceRecord, walletNetwork: String) {
        if (invoice.invoiceId.isBlank()) throw IllegalArgumentException("Rechnungs-ID fehlt.")
        if (invoice.effectiveStatus != "open") throw IllegalArgumentException("Diese Rechnung ist nicht offen.")
        if (invoice.amountSompi == 0uL) throw IllegalArgumentException("Rechnungsbetrag fehlt.")
        if (invoice.recipientAddress.isBlank()) throw IllegalArgumentException("Empfaengeradresse fehlt.")
        if (!invoice.network.equals(walletNetwork, ignoreCase = true)) {
            throw IllegalArgumentException("Rechnung ist fuer ${invoice.network}, Wallet ist $walletNetwork.")
        }
    }

    // createdAt is taken at each call, so every re-signed transaction embeds a new timestamp. The
    // unsigned amount is written as decimal text.
    private fun posPayload(invoice: PaymentInvoiceRecord): String {
        return JSONObject()
            .put("type", "alnemex_pos_payment_v1")
            .put("version", 1)
            .put("invoiceId", invoice.invoiceId)
            .put("title", invoice.title)
            .put("merchantDisplayName", invoice.merchantDisplayName)
            .put("memo", invoice.memo)
            .put("amountSompi", invoice.amountSompi.toString())
            .put("createdAt", Instant.now().toString())
            .toString()
    }

    private companion object {
        // Smallest outputs first, ties broken by outpoint for a stable order.
        val posUtxoComparator: Comparator<NativeKaspaUtxo> = compareBy<NativeKaspaUtxo> { it.amountSompi }
            .thenBy { it.transactionIdHex.lowercase() }
            .thenBy { it.index }

        /**
         * These delays are indexed by chainTopologyAttempt, and their count sets how many conflict
         * or orphan retries are allowed.
         */
        val chainRetryDelaysMillis = longArrayOf(2000L, 5000L, 10000L)
    }
}
