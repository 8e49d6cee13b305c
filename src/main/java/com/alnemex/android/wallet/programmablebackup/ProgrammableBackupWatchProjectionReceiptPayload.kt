/*
 * Turns a watchtower receipt into one fixed JSON byte form tied to a projection identity, and
 * turns such bytes back into a receipt. canonicalData checks the receipt with isValid, writes all
 * ten fields and passes the JSON to canonicalProjectionData with the size argument 2048. decode
 * reads the bytes against the same key set, rebuilds the receipt and then encodes it again,
 * accepting the input only when the two byte arrays are equal. Any failure inside decode comes out
 * as INTEGRITY_FAILURE, while a bad record passed to canonicalData is reported as INVALID_RECORD.
 */
package com.alnemex.android.wallet.programmablebackup

import org.json.JSONObject

internal data class ProgrammableBackupWatchProjectionReceiptPayload(
    val receipt: ProgrammableBackupWatchtowerReceipt
) {
    fun canonicalData(identity: ProgrammableBackupWatchProjectionIdentity): ByteArray {
        // Checking before encoding means no bytes are produced for a receipt whose receiptId does
        // not derive from this identity's planId and planSequence.
        if (!identity.isValid() || !isValid(receipt, identity)) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD)
        }
        // Every key is written, with absent optional values written as JSON null, so the key set
        // always equals Keys whatever fields are set.
        return canonicalProjectionData(
            JSONObject()
                .put("blockHash", receipt.blockHash ?: JSONObject.NULL)
                .put("eventSHA256", receipt.eventSha256)
                .put("executionStartedReceiptId", receipt.executionStartedReceiptId ?: JSONObject.NULL)
                .put("kind", receipt.kind.wireValue)
                .put("observedAtMillis", receipt.observedAtMillis)
                .put("observedDAAScore", receipt.observedDaaScore ?: JSONObject.NULL)
                .put("receiptId", receipt.receiptId)
                .put("revertedReceiptId", receipt.revertedReceiptId ?: JSONObject.NULL)
                .put("statusAfter", receipt.statusAfter.wireValue)
                .put("transactionId", receipt.transactionId ?: JSONObject.NULL),
            2048
        )
    }

    companion object {
        /**
         * Must list exactly the keys that canonicalData writes, because strictProjectionObject
         * checks the decoded object against this set.
         */
        private val Keys = setOf(
            "blockHash",
            "eventSHA256",
            "executionStartedReceiptId",
            "kind",
            "observedAtMillis",
            "observedDAAScore",
            "receiptId",
            "revertedReceiptId",
            "statusAfter",
            "transactionId"
        )

        fun decode(
            data: ByteArray,
            identity: ProgrammableBackupWatchProjectionIdentity
        ): ProgrammableBackupWatchProjectionReceiptPayload = try {
            val root = strictProjectionObject(
                data,
                Keys,
                2048
            )
            // A kind or status string that fromWire does not recognise is treated as corrupt data.
            val kind = ProgrammableBackupWatchtowerReceiptKind.fromWire(root.strictString("kind"))
                ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
            val status = ProgrammableBackupWatchtowerStatus.fromWire(root.strictString("statusAfter"))
                ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
            // Re-encoding this payload below also runs isValid against identity, so a well-formed
            // receipt that belongs to another plan or sequence fails at that step.
            val payload = ProgrammableBackupWatchProjectionReceiptPayload(
                ProgrammableBackupWatchtowerReceipt(
                    receiptId = root.strictString("receiptId"),
                    kind = kind,
                    eventSha256 = root.strictString("eventSHA256"),
                    statusAfter = status,
                    observedDaaScore = optionalLong(root, "observedDAAScore"),
                    transactionId = optionalString(root, "transactionId"),
                    blockHash = optionalString(root, "blockHash"),
                    revertedReceiptId = optionalString(root, "revertedReceiptId"),
                    executionStartedReceiptId = optionalString(root, "executionStartedReceiptId"),
                    observedAtMillis = root.strictLong("observedAtMillis")
                )
            )
            // Only the exact canonical encoding is accepted.
            if (!payload.canonicalData(identity).contentEquals(data)) {
                // This is also reached when the bytes parse to the same fields but differ from the
                // re-encoded form, for example in key order or spacing.
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
            }
            payload
        } catch (failure: ProgrammableBackupWatchQueueException) {
            // An INTEGRITY_FAILURE is rethrown as it is. Other queue failures, such as
            // INVALID_RECORD from canonicalData, are rethrown as INTEGRITY_FAILURE with the
            // original exception kept as the cause.
            if (failure.failure == ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE) throw failure
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE, failure)
        } catch (failure: Exception) {
            // Parse errors and any other exception are mapped to INTEGRITY_FAILURE in the same
            // way.
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE, failure)
        }

        /**
         * revertedReceiptId must be present exactly when kind is REORG, and
         * executionStartedReceiptId exactly when kind is EXECUTION_ACCEPTED. For example, a REORG
         * receipt with a null revertedReceiptId compares true == false and fails. receiptId must
         * also equal the value computed from the identity and the receipt's kind and eventSha256.
         */
        fun isValid(
            receipt: ProgrammableBackupWatchtowerReceipt,
            identity: ProgrammableBackupWatchProjectionIdentity
        ): Boolean = ProgrammableBackupWatchtowerMobileCodec.isLowerHex(receipt.receiptId, 32) &&
            ProgrammableBackupWatchtowerMobileCodec.isLowerHex(receipt.eventSha256, 32) &&
            receipt.statusAfter != ProgrammableBackupWatchtowerStatus.SUPERSEDED &&
            receipt.observedAtMillis > 0L &&
            (receipt.observedDaaScore == null || receipt.observedDaaScore >= 0L) &&
            optionalHexIsValid(receipt.transactionId) &&
            optionalHexIsValid(receipt.blockHash) &&
            optionalHexIsValid(receipt.revertedReceiptId) &&
            optionalHexIsValid(receipt.executionStartedReceiptId) &&
            (receipt.kind == ProgrammableBackupWatchtowerReceiptKind.REORG) == (receipt.revertedReceiptId != null) &&
            (receipt.kind == ProgrammableBackupWatchtowerReceiptKind.EXECUTION_ACCEPTED) ==
                (receipt.executionStartedReceiptId != null) &&
            receipt.receiptId == ProgrammableBackupWatchtowerMobileCodec.expectedReceiptId(
                planId = identity.planId,
                sequence = identity.planSequence,
                kind = receipt.kind,
                eventSha256 = receipt.eventSha256
            )

        /**
         * A null value passes, and a non-null value must pass the same hex check as the required
         * ids.
         */
        private fun optionalHexIsValid(value: String?): Boolean = value == null ||
            ProgrammableBackupWatchtowerMobileCodec.isLowerHex(value, 32)
    }
}
