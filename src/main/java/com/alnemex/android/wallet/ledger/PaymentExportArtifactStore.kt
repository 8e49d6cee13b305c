/*
 * Turns a prepared export into files inside a fresh folder named by a random UUID, and that UUID
 * is the lease id handed back, so finish can later delete the folder by the same id. Materialize
 * checks configuration and expiry, encodes the document, creates the folder, then writes the
 * document and the optional proof through the injected writer. Any failure after the id is chosen
 * deletes the folder and is returned as a Failure result rather than thrown.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Throws so that a failure at any step unwinds to materialize's catch, which turns the code into a
 * result.
 */
internal fun artifactFail(
    code: PaymentExportArtifactFailureCode,
): Nothing = throw PaymentExportArtifactException(code)

internal fun artifactFailure(
    code: PaymentExportArtifactFailureCode,
): PaymentExportArtifactResult.Failure = PaymentExportArtifactResult.Failure(code)

/**
 * Writes an export's document, and its ownership proof when there is one, into a folder of its own
 * under the cache directory. The folder is the lease: finish deletes it.
 */
class PaymentExportArtifactStore internal constructor(
    private val directory: File,
    private val writer: PaymentExportAtomicWriter,
) {
    fun materialize(
        configuration: WalletV2FeatureConfiguration,
        export: PreparedPaymentExport,
        ownershipProof: PreparedPaymentExportOwnershipProof?,
        nowMillis: Long,
        expiresAtMillis: Long,
    ): PaymentExportArtifactResult {
        if (!PaymentExportProductEntryAvailability.isConfigured(configuration)) return PaymentExportArtifactResult.Disabled
        // An expiry equal to now counts as expired, so now 1000 with expiry 1000 is rejected
        // before any file exists.
        if (expiresAtMillis <= nowMillis) return artifactFailure(PaymentExportArtifactFailureCode.InvalidRequest)
        val leaseId = UUID.randomUUID().toString()
        val leaseDirectory = File(directory, leaseId)
        return try {
            val document = try {
                PaymentExportCodec.encode(export.document, export.format)
            } catch (_: PaymentExportException) {
                artifactFail(PaymentExportArtifactFailureCode.EncodingFailure)
            }
            // mkdirs returns false when the folder already exists as well as when creation fails,
            // so either case stops the lease here.
            if (!leaseDirectory.mkdirs()) artifactFail(PaymentExportArtifactFailureCode.StorageFailure)
            val documentFile = File(leaseDirectory, "payment-export.${export.format.persistedValue}")
            writer.write(documentFile, document)
            val proofFile = ownershipProof?.let { proof ->
                File(leaseDirectory, "ownership-proof.json").also { writer.write(it, proof.encodedJson) }
            }
            PaymentExportArtifactResult.Materialized(
                PaymentExportArtifactLease(leaseId, documentFile, proofFile, expiresAtMillis),
            )
        } catch (error: PaymentExportArtifactException) {
            // Removes any partly written files so that no folder outlives a failed lease.
            leaseDirectory.deleteRecursively()
            artifactFailure(error.code)
        } catch (_: IOException) {
            leaseDirectory.deleteRecursively()
            artifactFailure(PaymentExportArtifactFailureCode.StorageFailure)
        }
    }

    /** True once the lease's files are gone, including when they were never written. */
    fun finish(leaseId: String): Boolean {
        val leaseDirectory = File(directory, leaseId)
        return leaseDirectory.deleteRecursively() || !leaseDirectory.exists()
    }

    companion object {
        fun createDefault(cacheDirectory: File): PaymentExportArtifactStore =
            PaymentExportArtifactStore(File(cacheDirectory, "payment-exports"), AndroidPaymentExportAtomicWriter)
    }
}
