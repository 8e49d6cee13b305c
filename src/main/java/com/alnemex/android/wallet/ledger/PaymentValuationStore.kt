package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

class PaymentValuationStore private constructor(
    private val database: PaymentLedgerDatabase,
    private val dao: PaymentValuationDao,
) {
    constructor(database: PaymentLedgerDatabase) : this(database, database.paymentValuationDao())

    suspend fun appendRevision(point: PaymentValuationPoint, expectedLatestRevisionSha256: String): PaymentValuationPoint {
        if (!point.isValid() || point.revision <= 0 || !PaymentLedgerCanonical.isHash(expectedLatestRevisionSha256)) {
            storeFail(PaymentValuationStoreFailure.InvalidRequest)
        }
        return database.withTransaction {
            val entity = dao.valuation(point.walletRootId, point.valuationId)
                ?: storeFail(PaymentValuationStoreFailure.NotFound)
            val latest = entity.validatedValuation().last()
            // Re-submitting the already stored latest revision is accepted as a no-op.
            if (entity.latestRevisionSha256 == point.revisionSha256) {
                // A replay counts only if it equals the stored point and the caller expected its
                // predecessor.
                if (latest != point || expectedLatestRevisionSha256 != point.previousRevisionSha256) {
                    storeFail(PaymentValuationStoreFailure.StorageConflict)
                }
                return@withTransaction point
            }
            if (entity.latestRevisionSha256 != expectedLatestRevisionSha256) {
                storeFail(PaymentValuationStoreFailure.StorageConflict)
            }
            val expectedRevision = try {
                // Throws rather than wrapping when the stored revision is at the numeric maximum.
                Math.addExact(entity.latestRevision, 1)
            } catch (error: ArithmeticException) {
                throw PaymentValuationStoreException(PaymentValuationStoreFailure.AmountOverflow, error)
            }
            val next = PaymentValuation.appendRevision(latest, point)
            // The valuation's own replay of the point must reproduce it exactly, and its revision
            // must be one past the stored head.
            if (expectedRevision != point.revision || next !is PaymentValuationResult.Valued || next.point != point) {
                storeFail(PaymentValuationStoreFailure.InvalidRequest)
            }
            // Matching both revision number and hash means any other writer that moved the head
            // since the read makes this update no rows.
            if (
                dao.compareAndSetLatestRevision(
                    point.walletRootId,
                    point.valuationId,
                    entity.latestRevision,
                    expectedLatestRevisionSha256,
                    point.revision,
                    point.revisionSha256,
                ) != 1
            ) {
                storeFail(PaymentValuationStoreFailure.StorageConflict)
            }
            dao.insertRevision(point.toRevisionEntity())
            // Re-reading after the insert confirms the stored chain now ends at this point; a
            // failure here rolls the transaction back.
            val updated = dao.valuation(point.walletRootId, point.valuationId)
                ?: storeFail(PaymentValuationStoreFailure.InvalidState)
            if (updated.validatedValuation().lastOrNull() != point) {
                storeFail(PaymentValuationStoreFailure.InvalidState)
            }
            point
        }
    }

}
