/*
 * Submits a signed transaction through a submitter that reports where its acceptance came from. It
 * turns that report into an acceptance result only when the evidence matches this network and the
 * submitter's own node-submit source. Otherwise it asks a status checker for the consensus status
 * of the same transaction id. A submission failure also falls back to that status check, and the
 * original error is rethrown if the check fails or finds no acceptance. Cancellation is rethrown
 * unchanged at each stage.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import java.util.Locale
import java.util.concurrent.CancellationException

internal class WalletKnsAuthoritativeNodeAdapter(
    private val sourceSubmitter: WalletKnsSourcePreservingSubmitter,
    private val statusChecker: WalletKnsTransactionStatusChecker,
    private val network: CoreNetwork,
) : WalletKnsTransactionSubmitter {
    override suspend fun submitTransaction(
        transaction: NativeSignedContextualMessageTransaction,
    ): WalletKnsTransactionSubmitResult {
        // Validated before the try, so a malformed id throws TransactionMismatch without any
        // submission or fallback.
        val expectedTransactionId = canonicalExpectedTransactionId(transaction.transactionIdHex)
        return try {
            val result = sourceSubmitter.submitTransactionPreservingSource(transaction, network)
            // A result reported for another network skips reconciliation and comes back Unverified
            // with the submitter's id.
            if (result.network != network) {
                return WalletKnsTransactionSubmitResult(
                    transactionId = result.transactionId,
                    acceptanceEvidence = WalletKnsAcceptanceEvidence.Unverified,
                )
            }

            // Evidence counts only when it is the submitter's declared source, is bound to this
            // network, is for node submission and reports isTrusted; any mismatch sends the
            // accepted cases to reconcile instead.
            val trusted = result.evidenceSource == sourceSubmitter.submissionEvidenceSource &&
                result.evidenceSource.network == network &&
                result.evidenceSource.purpose == WalletKnsEvidencePurpose.NodeSubmit &&
                result.evidenceSource.isTrusted

            // The when yields a nullable value because reconcile returns null when consensus
            // status does not confirm; the elvis then produces an Unverified result with the
            // submitter's id instead of failing.
            when (result.source) {
                WalletKnsSubmissionSource.NodeAccepted ->
                    if (trusted) {
                        WalletKnsTransactionSubmitResult(
                            result.transactionId,
                            WalletKnsAcceptanceEvidence.NodeAccepted,
                        )
                    } else {
                        reconcile(expectedTransactionId)
                    }

                WalletKnsSubmissionSource.StrictAlreadyAccepted ->
                    if (trusted) {
                        WalletKnsTransactionSubmitResult(
                            result.transactionId,
                            WalletKnsAcceptanceEvidence.AlreadyAccepted,
                        )
                    } else {
                        reconcile(expectedTransactionId)
                    }

                WalletKnsSubmissionSource.LocalTransactionId,
                WalletKnsSubmissionSource.Unverified,
                -> reconcile(expectedTransactionId)
            } ?: WalletKnsTransactionSubmitResult(
                transactionId = result.transactionId,
                acceptanceEvidence = WalletKnsAcceptanceEvidence.Unverified,
            )
        } catch (error: CancellationException) {
            // Caught before the generic Exception handler so coroutine cancellation is never
            // reconciled as a submission failure.
            throw error
        } catch (error: Exception) {
            // Fall back to a consensus status check; the original error wins if that check fails.
            val reconciled = try {
                reconcile(expectedTransactionId)
            } catch (cancellation: CancellationException) {
                // Cancellation during the fallback check also propagates as is, ahead of the
                // original error.
                throw cancellation
            } catch (_: Exception) {
                throw error
            }
            reconciled ?: throw error
        }
    }

    /**
     * Returns AlreadyAccepted only if the status is for this network, comes from the checker's own
     * ConsensusStatus source, reports authoritative acceptance and names the same id after
     * trimming and lowercasing; a status id of 64 uppercase hex characters with surrounding spaces
     * still matches. Any failed condition gives null, leaving the fallback to the caller.
     */
    private suspend fun reconcile(expectedTransactionId: String): WalletKnsTransactionSubmitResult? {
        val result = statusChecker.status(expectedTransactionId, network)
        val trusted = result.network == network &&
            result.evidenceSource == statusChecker.statusEvidenceSource &&
            result.evidenceSource.network == network &&
            result.evidenceSource.purpose == WalletKnsEvidencePurpose.ConsensusStatus &&
            result.evidenceSource.isTrusted
        return if (
            trusted &&
            result.evidence.isAuthoritativeAcceptance &&
            normalizedTransactionId(result.transactionId) == expectedTransactionId
        ) {
            // Uses the expected id, not the checker's spelling of it.
            WalletKnsTransactionSubmitResult(
                transactionId = expectedTransactionId,
                acceptanceEvidence = WalletKnsAcceptanceEvidence.AlreadyAccepted,
            )
        } else {
            null
        }
    }

    /**
     * Requires exactly 64 characters from 0-9 and a-f; a null or uppercase id throws
     * TransactionMismatch rather than being normalized, unlike ids read back from the status
     * checker.
     */
    private fun canonicalExpectedTransactionId(value: String?): String {
        if (value == null || value != value.lowercase(Locale.US) || !value.isCanonicalLowerHex(32)) {
            throw WalletKnsOperationException(WalletKnsOperationFailure.TransactionMismatch)
        }
        return value
    }

    private fun normalizedTransactionId(value: String?): String? =
        value?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isCanonicalLowerHex(32) }

    /**
     * bytes counts decoded bytes, so 32 means 64 hex characters.
     */
    private fun String.isCanonicalLowerHex(bytes: Int): Boolean =
        length == bytes * 2 && all { it in '0'..'9' || it in 'a'..'f' }
}
