/*
 * Simulates the payment export lifecycle using memory and the cache directory. preparePreview
 * builds a preview from the selection with fixed counts and remembers it. materializeSharePackage
 * writes files for the remembered preview into a fresh subdirectory of the artifact root, and
 * cleanup deletes that subdirectory and forgets the preview. All three share preparedPreview and
 * artifactDirectory under one lock, so sharing needs an earlier successful preview or it fails
 * with PreviewMissing. PreviewError and CleanupError make only the first preparePreview or cleanup
 * call fail, and later calls behave like Standard.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.ledger.PaymentExportCleanupResult
import com.alnemex.android.wallet.ledger.PaymentExportDisclosureField
import com.alnemex.android.wallet.ledger.PaymentExportFormat
import com.alnemex.android.wallet.ledger.PaymentExportPreview
import com.alnemex.android.wallet.ledger.PaymentExportPreviewResult
import com.alnemex.android.wallet.ledger.PaymentExportPrivacyLevel
import com.alnemex.android.wallet.ledger.PaymentExportProductFailureCode
import com.alnemex.android.wallet.ledger.PaymentExportProductSelection
import com.alnemex.android.wallet.ledger.PaymentExportRecipient
import com.alnemex.android.wallet.ledger.PaymentExportSharePackage
import com.alnemex.android.wallet.ledger.PaymentExportShareResult

import java.io.File
import java.util.UUID

import kotlinx.coroutines.delay

internal class WalletV2PaymentExportDebugPreviewLifecycle(
    cacheDirectory: File,
    private val mode: WalletV2PaymentExportDebugPreviewMode,
) : WalletV2PaymentExportLifecycle {
    private val artifactRoot = File(cacheDirectory, "alnemex-payment-export-v1")
    /**
     * Guards preparedPreview, artifactDirectory and both pending flags, so the coroutine calls and
     * cleanup see consistent state.
     */
    private val lock = Any()
    private var preparedPreview: PaymentExportPreview? = null
    private var artifactDirectory: File? = null
    /**
     * One-shot flag: it is cleared on first use, so only the first preparePreview in PreviewError
     * mode fails.
     */
    private var previewFailurePending =
        mode == WalletV2PaymentExportDebugPreviewMode.PreviewError
    private var cleanupFailurePending =
        mode == WalletV2PaymentExportDebugPreviewMode.CleanupError

    override suspend fun preparePreview(
        selection: PaymentExportProductSelection,
    ): PaymentExportPreviewResult {
        // The delay runs before entering the lock because a suspending call cannot be made inside
        // a synchronized block.
        delay(350)
        synchronized(lock) {
            if (previewFailurePending) {
                previewFailurePending = false
                return PaymentExportPreviewResult.Failure(
                    PaymentExportProductFailureCode.SnapshotPreparationFailed,
                )
            }
            // Empty mode gives 0 events, 0 rows and a 192-byte document instead of 6, 5 and 4,872.
            // The attachment count still depends only on the address selection, for example 2 with
            // one address and 1 with none.
            val isEmpty = mode == WalletV2PaymentExportDebugPreviewMode.Empty
            return PaymentExportPreviewResult.Prepared(
                PaymentExportPreview(
                    recipient = PaymentExportRecipient.NativeShareSheet,
                    privacyLevel = selection.privacyLevel,
                    format = selection.format,
                    network = selection.network,
                    quoteCurrency = selection.quoteCurrency,
                    periodStartMillis = selection.periodStartMillis,
                    periodEndExclusiveMillis = selection.periodEndExclusiveMillis,
                    exportedAtMillis = System.currentTimeMillis(),
                    paymentEventCount = if (isEmpty) 0 else 6,
                    transactionRowCount = if (isEmpty) 0 else 5,
                    selectedOwnershipAddressCount = selection.selectedOwnershipAddresses.size,
                    attachmentCount = if (selection.selectedOwnershipAddresses.size > 0) 2 else 1,
                    encodedDocumentByteCount = if (isEmpty) 192 else 4_872,
                    disclosureFields = disclosureFields(
                        privacyLevel = selection.privacyLevel,
                        selectedAddressCount = selection.selectedOwnershipAddresses.size,
                        isEmpty = isEmpty,
                    ),
                ).also { preview -> preparedPreview = preview },
            )
        }
    }

    override suspend fun materializeSharePackage(): PaymentExportShareResult {
        delay(350)
        synchronized(lock) {
            val preview = preparedPreview
                ?: return PaymentExportShareResult.Failure(
                    PaymentExportProductFailureCode.PreviewMissing,
                )
            // Deletes the previous package's directory first, so repeated calls track only the
            // newest directory.
            removeArtifactsLocked()
            val directory = File(artifactRoot, "preview-${UUID.randomUUID()}")
            // The random UUID name keeps this from colliding with an existing directory. A false
            // result means creation failed.
            if (!directory.mkdirs()) {
                return PaymentExportShareResult.Failure(
                    PaymentExportProductFailureCode.MaterializationFailed,
                )
            }
            // A failed write is caught here. artifactDirectory is set only after both files are
            // written, so a failure leaves nothing tracked and the partial directory is deleted
            // below.
            return runCatching {
                val paymentFile = File(
                    directory,
                    if (preview.format == PaymentExportFormat.Csv) {
                        "payment-export.csv"
                    } else {
                        "payment-export.json"
                    },
                )
                paymentFile.writeText(
                    if (preview.format == PaymentExportFormat.Csv) {
                        "direction,amount,currency\nincoming,1.25,KAS\noutgoing,0.40,KAS\n"
                    } else {
                        """{"schema":"alnemex-payment-export-preview","version":1}"""
                    },
                )
                // The ownership proof file exists only when at least one address was selected,
                // which matches the attachment count of 2 given in the preview.
                val ownershipFile = if (preview.selectedOwnershipAddressCount > 0) {
                    File(directory, "ownership-proof.json").also {
                        it.writeText("""{"preview":true}""")
                    }
                } else {
                    null
                }
                artifactDirectory = directory
                // The package expires 300,000 ms (five minutes) after it is built.
                PaymentExportShareResult.Ready(
                    PaymentExportSharePackage(
                        preview = preview,
                        documentFile = paymentFile,
                        ownershipProofFile = ownershipFile,
                        expiresAtMillis = System.currentTimeMillis() + 5 * 60 * 1000L,
                    ),
                )
            }.getOrElse {
                directory.deleteRecursively()
                PaymentExportShareResult.Failure(
                    PaymentExportProductFailureCode.MaterializationFailed,
                )
            }
        }
    }

    override fun cleanup(
        reason: WalletV2PaymentExportCleanupReason,
    ): PaymentExportCleanupResult {
        synchronized(lock) {
            if (cleanupFailurePending) {
                cleanupFailurePending = false
                return PaymentExportCleanupResult.Failure(
                    PaymentExportProductFailureCode.CleanupFailed,
                )
            }
            // This is read before removal, because removeArtifactsLocked clears artifactDirectory.
            val hadResources = preparedPreview != null || artifactDirectory != null
            // On a failed delete the preview is kept as well, so a later cleanup can retry and
            // still report Finished.
            if (!removeArtifactsLocked()) {
                return PaymentExportCleanupResult.Failure(
                    PaymentExportProductFailureCode.CleanupFailed,
                )
            }
            preparedPreview = null
            return if (hadResources) {
                PaymentExportCleanupResult.Finished
            } else {
                PaymentExportCleanupResult.NothingToFinish
            }
        }
    }

    private fun removeArtifactsLocked(): Boolean {
        val directory = artifactDirectory ?: return true
        // A directory that no longer exists counts as removed. Returning true when nothing is
        // tracked lets cleanup report NothingToFinish.
        val removed = !directory.exists() || directory.deleteRecursively()
        if (removed) artifactDirectory = null
        return removed
    }

    /**
     * Builds the fields from the privacy level. Summary gives 2 fields, and any level other than
     * Summary or EvidencePackage gives 9. EvidencePackage gives 10, or 11 when at least one
     * address is selected, for example 1 + 1 + 7 + AcquisitionEvidence + OwnershipProofs.
     */
    private fun disclosureFields(
        privacyLevel: PaymentExportPrivacyLevel,
        selectedAddressCount: Int,
        isEmpty: Boolean,
    ): List<PaymentExportDisclosureField> {
        val fields = mutableListOf(PaymentExportDisclosureField.AggregatePaymentTotals)
        // An empty export discloses only aggregate totals, whatever the privacy level.
        if (isEmpty) return fields
        fields += PaymentExportDisclosureField.FiatValues
        if (privacyLevel != PaymentExportPrivacyLevel.Summary) {
            fields += listOf(
                PaymentExportDisclosureField.TransactionIdentifiers,
                PaymentExportDisclosureField.ExactTimestamps,
                PaymentExportDisclosureField.Classifications,
                PaymentExportDisclosureField.PaymentNetworkFees,
                PaymentExportDisclosureField.LocalPaymentMetadata,
                PaymentExportDisclosureField.PaymentAddresses,
                PaymentExportDisclosureField.PriceEvidence,
            )
        }
        if (privacyLevel == PaymentExportPrivacyLevel.EvidencePackage) {
            fields += PaymentExportDisclosureField.AcquisitionEvidence
            if (selectedAddressCount > 0) {
                fields += PaymentExportDisclosureField.OwnershipProofs
            }
        }
        return fields
    }
}
