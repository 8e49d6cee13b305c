/*
 * Encodes and decodes the head record of a watch projection as canonical JSON bytes of at most
 * 4096. canonicalData checks the payload's invariants, then builds a JSON object with a fixed key
 * set and passes it to canonicalProjectionData. decode parses with strict key sets, rebuilds the
 * status snapshot and cursor from the JSON and the identity, and accepts the input only if
 * re-encoding yields the same bytes. Encoding rejects bad state as INVALID_RECORD, while every
 * decode failure surfaces as INTEGRITY_FAILURE.
 */
package com.alnemex.android.wallet.programmablebackup

import org.json.JSONObject

internal data class ProgrammableBackupWatchProjectionHeadPayload(
    val identity: ProgrammableBackupWatchProjectionIdentity,
    val status: ProgrammableBackupWatchtowerStatusSnapshot?,
    val statusFetchedAtMillis: Long?,
    val receiptCursor: ProgrammableBackupWatchtowerReceiptCursor?,
    val hasMore: Boolean
) {
    /**
     * Throws INVALID_RECORD instead of encoding a payload that breaks any rule below, so every
     * byte string it returns describes a valid head.
     */
    fun canonicalData(): ByteArray {
        // Status and statusFetchedAtMillis must be both set or both null, the status must be bound
        // to the identity, timestamps must be positive, and hasMore true with no cursor is
        // rejected.
        if (
            !identity.isValid() ||
            (status == null) != (statusFetchedAtMillis == null) ||
            status?.let { !statusIsBound(it, identity) } == true ||
            statusFetchedAtMillis?.let { it <= 0L } == true ||
            receiptCursor?.let { !isValidCursor(it) } == true ||
            (receiptCursor == null && hasMore)
        ) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD)
        }
        // Keys are put in alphabetical order, and the wire key planSHA256 differs in case from the
        // property planSha256; decode reads the same spellings.
        return canonicalProjectionData(
            JSONObject()
                .put("contractId", identity.contractId)
                .put("hasMore", hasMore)
                .put("network", identity.network)
                .put("planId", identity.planId)
                .put("planSHA256", identity.planSha256)
                .put("planSequence", identity.planSequence)
                .put("receiptCursor", receiptCursor?.let {
                    JSONObject()
                        .put("observedAtMillis", it.observedAtMillis)
                        .put("receiptId", it.receiptId)
                } ?: JSONObject.NULL)
                .put("serviceId", identity.serviceId)
                .put("status", status?.let {
                    JSONObject()
                        .put("fetchedAtMillis", statusFetchedAtMillis)
                        .put("status", it.status.wireValue)
                        .put("statusUpdatedAtMillis", it.statusUpdatedAtMillis)
                } ?: JSONObject.NULL)
                .put("walletRootId", identity.walletRootId),
            4096
        )
    }

    companion object {
        /**
         * Exact top-level key set handed to strictProjectionObject; it matches the keys
         * canonicalData writes.
         */
        private val Keys = setOf(
            "contractId", "hasMore", "network", "planId",
            "planSHA256", "planSequence", "receiptCursor",
            "serviceId", "status", "walletRootId"
        )

        /**
         * Nested key sets are compared with !=, so a missing or extra key in status or
         * receiptCursor fails decoding.
         */
        private val StatusKeys = setOf(
            "fetchedAtMillis", "status", "statusUpdatedAtMillis"
        )

        private val CursorKeys = setOf(
            "observedAtMillis", "receiptId"
        )

        fun decode(data: ByteArray): ProgrammableBackupWatchProjectionHeadPayload {
            return try {
                val obj = strictProjectionObject(
                    data = data,
                    keys = Keys,
                    maxBytes = 4096
                )
                val identity = ProgrammableBackupWatchProjectionIdentity(
                    walletRootId = obj.strictString("walletRootId"),
                    contractId = obj.strictString("contractId"),
                    serviceId = obj.strictString("serviceId"),
                    planId = obj.strictString("planId"),
                    planSequence = obj.strictLong("planSequence"),
                    planSha256 = obj.strictString("planSHA256"),
                    network = obj.strictString("network")
                )
                val hasMore = obj.strictBoolean("hasMore")
                var statusFetchedAtMillis: Long? = null
                // A present null selects no status; a missing key makes opt return null, which
                // fails the JSONObject cast below and raises INTEGRITY_FAILURE.
                val status = if (obj.opt("status") === JSONObject.NULL) {
                    null
                } else {
                    val statusObj = obj.opt("status") as? JSONObject ?: watchQueueFailure(
                        ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE
                    )
                    if (statusObj.keysSet() != StatusKeys) {
                        watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
                    }
                    val statusValue = ProgrammableBackupWatchtowerStatus.fromWire(
                        statusObj.strictString("status")
                    ) ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
                    val statusUpdatedAtMillis = statusObj.strictLong("statusUpdatedAtMillis")
                    // Assigned here because the fetch time sits inside the status object but is
                    // stored on the payload, not the snapshot.
                    statusFetchedAtMillis = statusObj.strictLong("fetchedAtMillis")
                    // Identity fields come from the top-level identity and chainAuthority is fixed
                    // to false, so statusIsBound can only fail here on a non-positive
                    // statusUpdatedAtMillis.
                    ProgrammableBackupWatchtowerStatusSnapshot(
                        planId = identity.planId,
                        sequence = identity.planSequence,
                        planSha256 = identity.planSha256,
                        serviceId = identity.serviceId,
                        network = identity.network,
                        status = statusValue,
                        statusUpdatedAtMillis = statusUpdatedAtMillis,
                        chainAuthority = false
                    )
                }
                // As with status, JSON null means no cursor, while a missing key or a non-object
                // value falls to the else branch.
                val cursor = when (val value = obj.opt("receiptCursor")) {
                    JSONObject.NULL -> null
                    is JSONObject -> {
                        if (value.keysSet() != CursorKeys) {
                            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
                        }
                        ProgrammableBackupWatchtowerReceiptCursor(
                            observedAtMillis = value.strictLong("observedAtMillis"),
                            receiptId = value.strictString("receiptId")
                        )
                    }

                    else -> watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
                }
                // canonicalData re-runs every validity rule on the rebuilt payload; an
                // INVALID_RECORD it throws is converted below.
                val decoded = ProgrammableBackupWatchProjectionHeadPayload(
                    identity = identity,
                    status = status,
                    statusFetchedAtMillis = statusFetchedAtMillis,
                    receiptCursor = cursor,
                    hasMore = hasMore
                )
                // Only byte-identical canonical encodings are accepted.
                if (!decoded.canonicalData().contentEquals(data)) {
                    watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
                }
                decoded
            } catch (error: ProgrammableBackupWatchQueueException) {
                // Integrity failures pass through unchanged; other queue failures, such as
                // INVALID_RECORD from canonicalData, are rewrapped so callers see one failure
                // kind.
                if (error.failure == ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE) {
                    throw error
                }
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE, error)
            } catch (error: Exception) {
                // Any other exception, for example an org.json JSONException, also becomes
                // INTEGRITY_FAILURE with the error kept as cause.
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE, error)
            }
        }

        /**
         * True only when the snapshot names the same service, plan, sequence, plan hash and
         * network as the identity, has a positive update time and is not a chain authority.
         */
        private fun statusIsBound(
            status: ProgrammableBackupWatchtowerStatusSnapshot,
            identity: ProgrammableBackupWatchProjectionIdentity
        ): Boolean {
            return status.serviceId == identity.serviceId &&
                status.planId == identity.planId &&
                status.sequence == identity.planSequence &&
                status.planSha256 == identity.planSha256 &&
                status.network == identity.network &&
                status.statusUpdatedAtMillis > 0L &&
                !status.chainAuthority
        }

        /**
         * A cursor needs a positive observation time and a receiptId accepted by isLowerHex with
         * length argument 32.
         */
        private fun isValidCursor(cursor: ProgrammableBackupWatchtowerReceiptCursor): Boolean {
            return cursor.observedAtMillis > 0L &&
                ProgrammableBackupWatchtowerMobileCodec.isLowerHex(cursor.receiptId, 32)
        }
    }
}
