/*
 * Builds a payment export after authorization. The registry first approves the scope. Then
 * snapshots are read until two consecutive reads agree, and that snapshot goes to
 * PaymentExportBuilder. Every outcome is returned as a PaymentExportStoreAdapterResult instead of
 * thrown. Reads, building and format all use the authorized scope's binding, not the caller's
 * request.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.WalletV2FeatureConfiguration

class PaymentExportStoreAdapter(
    private val scopeRegistry: PaymentExportAccessScopeRegistry,
    private val snapshotReader: PaymentExportStoreSnapshotReader
) {
    suspend fun prepare(
        configuration: WalletV2FeatureConfiguration,
        authorization: PaymentExportAccessScopeAuthorizationRequest
    ): PaymentExportStoreAdapterResult {
        // A disabled result returns before any read, and any authorization failure becomes
        // AuthorizationFailed regardless of its detail.
        val authorized = when (val result = scopeRegistry.authorize(configuration, authorization)) {
            PaymentExportAccessScopeAuthorizationResult.Disabled -> return PaymentExportStoreAdapterResult.Disabled
            is PaymentExportAccessScopeAuthorizationResult.Failure -> return failure(
                PaymentExportStoreAdapterFailureCode.AuthorizationFailed
            )

            is PaymentExportAccessScopeAuthorizationResult.Authorized -> result.scope
        }
        return try {
            val request = authorized.binding.request
            val firstSnapshot = snapshotReader.readSnapshot(request)
            var previousSnapshot = firstSnapshot
            var coherentSnapshot = firstSnapshot
            var coherent = false
            // Re-read until two consecutive snapshots match, with at most MaximumSnapshotReads reads in total.
            for (index in 1 until MaximumSnapshotReads) {
                val nextSnapshot = snapshotReader.readSnapshot(request)
                // This is data-class equality, so list order matters.
                if (nextSnapshot == previousSnapshot) {
                    coherentSnapshot = nextSnapshot
                    coherent = true
                    break
                }
                previousSnapshot = nextSnapshot
                coherentSnapshot = nextSnapshot
            }
            if (!coherent) {
                return failure(PaymentExportStoreAdapterFailureCode.IncoherentSnapshot)
            }
            build(configuration, authorized, coherentSnapshot)
        } catch (exception: PaymentExportStoreAdapterException) {
            failure(exception.code)
        } catch (_: Exception) {
            failure(PaymentExportStoreAdapterFailureCode.StorageFailure)
        }
    }

    private fun build(
        configuration: WalletV2FeatureConfiguration,
        authorized: PaymentExportAccessScope,
        snapshot: PaymentExportStoreSnapshot
    ): PaymentExportStoreAdapterResult {
        return when (
            val exportResult = PaymentExportBuilder.make(
                configuration = configuration,
                request = authorized.binding.request,
                events = snapshot.events,
                valuations = snapshot.valuations,
                allocationPlans = snapshot.allocationPlans
            )
        ) {
            // A builder Disabled maps to ExportFailure, because the adapter's Disabled comes only
            // from the registry.
            PaymentExportResult.Disabled -> failure(PaymentExportStoreAdapterFailureCode.ExportFailure)
            is PaymentExportResult.Failure -> failure(PaymentExportStoreAdapterFailureCode.ExportFailure)
            is PaymentExportResult.Exported -> PaymentExportStoreAdapterResult.Prepared(
                PreparedPaymentExport(
                    scope = authorized,
                    document = exportResult.document,
                    format = authorized.binding.format
                )
            )
        }
    }

    companion object {
        /**
         * This counts the first read, so a value of 1 or less skips the loop and always yields
         * IncoherentSnapshot.
         */
        const val MaximumSnapshotReads: Int = 3
    }
}
