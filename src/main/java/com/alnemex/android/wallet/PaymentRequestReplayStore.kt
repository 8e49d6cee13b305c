/*
 * Keeps a per-wallet database ledger of payment requests so each signed request is admitted once
 * and its payment is recorded once. Every public call first normalizes the wallet root, identity
 * and request id into a Scope, then reads or updates the row keyed by those three plus the
 * direction's wire value. A row starts as Accepted on admit, reserve only proceeds from Accepted,
 * and markPaid stores a single transaction id. Every call except record runs inside a Room
 * transaction, so its read and conditional update are applied together.
 */
package com.alnemex.android.wallet

import android.database.sqlite.SQLiteConstraintException
import androidx.room.withTransaction
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.WalletPaymentRequestEntity
import java.util.Locale
import java.util.UUID

class PaymentRequestReplayStore(
    private val database: AlneMexDatabase
) {
    /**
     * Returns Accepted for a new row, or Duplicate when the same request id arrives again with the
     * same hash and nonce; a stored row with different content throws RequestConflict, and a fresh
     * request id that reuses a stored nonce throws NonceReplay.
     */
    suspend fun admit(
        walletRootId: String,
        direction: PaymentRequestDirection,
        validated: ValidatedPaymentRequestV2,
        admittedAtMillis: Long
    ): PaymentRequestAdmission {
        val request = validated.request
        // The scope comes from the request's own identity address, so the stored identity is its
        // trimmed, lowercased form.
        val scope = scope(walletRootId, request.identityAddress, request.requestId)
        // Checked before the transaction opens; a non-positive time or a hash failing
        // isLowerHex(32) throws InvalidScope, the same error that scope() raises.
        if (admittedAtMillis <= 0L || !validated.canonicalSignedJsonHash.isLowerHex(32)) {
            throw PaymentRequestReplayException(PaymentRequestReplayError.InvalidScope)
        }
        return database.withTransaction {
            val dao = database.walletPaymentRequestDao()
            // Looking up the request id first lets a resubmitted request yield Duplicate instead
            // of tripping the nonce check on its own stored nonce.
            dao.get(
                scope.walletRootId,
                direction.wireValue,
                scope.identityAddress,
                scope.requestId
            )?.let { return@withTransaction duplicateOrConflict(it, request, validated) }
            // The nonce lookup is limited to this wallet, direction and identity, so the same
            // nonce under another identity is not treated as a replay here.
            if (
                dao.getByNonce(
                    scope.walletRootId,
                    direction.wireValue,
                    scope.identityAddress,
                    request.nonce
                ) != null
            ) {
                throw PaymentRequestReplayException(PaymentRequestReplayError.NonceReplay)
            }
            // New rows start as Accepted, with updatedAtMillis equal to admittedAtMillis and no
            // payment fields.
            val inserted = WalletPaymentRequestEntity(
                walletRootId = scope.walletRootId,
                direction = direction.wireValue,
                identityAddress = scope.identityAddress,
                requestId = scope.requestId,
                nonce = request.nonce,
                canonicalHash = validated.canonicalSignedJsonHash,
                network = request.network.wireName,
                recipientAddress = request.recipientAddress,
                amountSompi = request.amountSompi,
                expiresAtMillis = request.expiresAtMillis,
                state = PaymentRequestReplayState.Accepted.wireValue,
                admittedAtMillis = admittedAtMillis,
                updatedAtMillis = admittedAtMillis,
                paidTxId = null,
                paidAtMillis = null
            )
            // The two reads above do not rule out every constraint failure, so the insert can
            // still fail; recovery re-reads by request id only.
            try {
                dao.insert(inserted)
                PaymentRequestAdmission.Accepted
            } catch (_: SQLiteConstraintException) {
                // Constraint hit: compare against the stored row, or treat it as a reused nonce
                val existing = dao.get(
                    scope.walletRootId,
                    direction.wireValue,
                    scope.identityAddress,
                    scope.requestId
                ) ?: throw PaymentRequestReplayException(PaymentRequestReplayError.NonceReplay)
                duplicateOrConflict(existing, request, validated)
            }
        }
    }

    /**
     * Read-only lookup outside any transaction; returns null when no row matches, and toRecord
     * throws InvalidScope if a stored row no longer passes its checks.
     */
    suspend fun record(
        walletRootId: String,
        direction: PaymentRequestDirection,
        identityAddress: String,
        requestId: String
    ): PaymentRequestReplayRecord? {
        val scope = scope(walletRootId, identityAddress, requestId)
        return database.walletPaymentRequestDao().get(
            scope.walletRootId,
            direction.wireValue,
            scope.identityAddress,
            scope.requestId
        )?.toRecord()
    }

    /**
     * The state read gives a specific error for each state, and the row count of the conditional
     * update guards the write itself.
     */
    suspend fun reserve(
        walletRootId: String,
        direction: PaymentRequestDirection,
        identityAddress: String,
        requestId: String,
        updatedAtMillis: Long
    ) {
        val scope = scope(walletRootId, identityAddress, requestId)
        if (updatedAtMillis <= 0L) {
            throw PaymentRequestReplayException(PaymentRequestReplayError.InvalidScope)
        }
        database.withTransaction {
            val dao = database.walletPaymentRequestDao()
            val record = dao.get(
                scope.walletRootId,
                direction.wireValue,
                scope.identityAddress,
                scope.requestId
            ) ?: throw PaymentRequestReplayException(PaymentRequestReplayError.UnknownRequest)
            // Stored states are plain strings, so an unknown value is rejected as InvalidScope
            // rather than ignored.
            when (record.state) {
                PaymentRequestReplayState.Accepted.wireValue -> Unit
                PaymentRequestReplayState.PaymentReserved.wireValue ->
                    throw PaymentRequestReplayException(PaymentRequestReplayError.PaymentAlreadyReserved)
                PaymentRequestReplayState.Paid.wireValue ->
                    throw PaymentRequestReplayException(PaymentRequestReplayError.AlreadyPaid)
                else -> throw PaymentRequestReplayException(PaymentRequestReplayError.InvalidScope)
            }
            val rows = dao.reserveIfAccepted(
                walletRootId = scope.walletRootId,
                direction = direction.wireValue,
                identityAddress = scope.identityAddress,
                requestId = scope.requestId,
                updatedAtMillis = updatedAtMillis
            )
            // Any count other than one, for example zero when the conditional update matched
            // nothing, is reported as PaymentAlreadyReserved.
            if (rows != 1) {
                throw PaymentRequestReplayException(PaymentRequestReplayError.PaymentAlreadyReserved)
            }
        }
    }

    /**
     * Returns true only when releaseIfReserved changed exactly one row; there is no prior read, so
     * an unknown request or a row in another state gives false instead of an error.
     */
    suspend fun release(
        walletRootId: String,
        direction: PaymentRequestDirection,
        identityAddress: String,
        requestId: String,
        updatedAtMillis: Long
    ): Boolean {
        val scope = scope(walletRootId, identityAddress, requestId)
        if (updatedAtMillis <= 0L) {
            throw PaymentRequestReplayException(PaymentRequestReplayError.InvalidScope)
        }
        return database.withTransaction {
            database.walletPaymentRequestDao().releaseIfReserved(
                walletRootId = scope.walletRootId,
                direction = direction.wireValue,
                identityAddress = scope.identityAddress,
                requestId = scope.requestId,
                updatedAtMillis = updatedAtMillis
            ) == 1
        }
    }

    /**
     * Repeating the call with the same transaction id is harmless: a row already Paid with that id
     * returns quietly, while a different id throws ReceiptConflict.
     */
    suspend fun markPaid(
        walletRootId: String,
        direction: PaymentRequestDirection,
        identityAddress: String,
        requestId: String,
        txId: String,
        paidAtMillis: Long
    ) {
        val scope = scope(walletRootId, identityAddress, requestId)
        // Scope errors are raised first as InvalidScope; only then are a txId failing
        // isLowerHex(32) or a non-positive time reported as InvalidTransaction.
        if (!txId.isLowerHex(32) || paidAtMillis <= 0L) {
            throw PaymentRequestReplayException(PaymentRequestReplayError.InvalidTransaction)
        }
        database.withTransaction {
            val dao = database.walletPaymentRequestDao()
            val existing = dao.get(
                scope.walletRootId,
                direction.wireValue,
                scope.identityAddress,
                scope.requestId
            ) ?: throw PaymentRequestReplayException(PaymentRequestReplayError.UnknownRequest)
            if (existing.state == PaymentRequestReplayState.Paid.wireValue) {
                if (existing.paidTxId != txId) {
                    throw PaymentRequestReplayException(PaymentRequestReplayError.ReceiptConflict)
                }
                return@withTransaction
            }
            // For a row not yet Paid, the conditional update decides the outcome; a count other
            // than one throws ReceiptConflict.
            val rows = dao.markPaidIfOpen(
                walletRootId = scope.walletRootId,
                direction = direction.wireValue,
                identityAddress = scope.identityAddress,
                requestId = scope.requestId,
                txId = txId,
                paidAtMillis = paidAtMillis
            )
            if (rows != 1) {
                throw PaymentRequestReplayException(PaymentRequestReplayError.ReceiptConflict)
            }
        }
    }

    /**
     * A match needs both the canonical hash and the nonce to be equal; network, amount and the
     * other stored fields are not compared here.
     */
    private fun duplicateOrConflict(
        existing: WalletPaymentRequestEntity,
        request: PaymentRequestV2,
        validated: ValidatedPaymentRequestV2
    ): PaymentRequestAdmission {
        if (
            existing.canonicalHash != validated.canonicalSignedJsonHash ||
            existing.nonce != request.nonce
        ) {
            throw PaymentRequestReplayException(PaymentRequestReplayError.RequestConflict)
        }
        return PaymentRequestAdmission.Duplicate
    }

    /**
     * Normalizes the key parts so equivalent inputs hit the same row: the root must parse as a
     * UUID and is kept in canonical lowercase, e.g. " 123E4567-E89B-12D3-A456-426614174000 "
     * becomes "123e4567-e89b-12d3-a456-426614174000".
     */
    private fun scope(
        walletRootId: String,
        identityAddress: String,
        requestId: String
    ): Scope {
        val root = runCatching { UUID.fromString(walletRootId.trim()).toString().lowercase(Locale.ROOT) }
            .getOrElse {
                throw PaymentRequestReplayException(PaymentRequestReplayError.InvalidScope)
            }
        // The identity is trimmed and lowercased, but the request id is not normalized:
        // surrounding whitespace is rejected rather than stripped, so ids compare exactly.
        val identity = identityAddress.trim().lowercase(Locale.ROOT)
        if (
            identity.isEmpty() ||
            requestId != requestId.trim() ||
            !requestId.isAsciiIdentifier(16, 128)
        ) {
            throw PaymentRequestReplayException(PaymentRequestReplayError.InvalidScope)
        }
        return Scope(root, identity, requestId)
    }

    /**
     * Converts a stored row back into typed values by mapping each wire string to its enum entry;
     * an unknown string or a field outside its range throws InvalidScope instead of returning a
     * partial record.
     */
    private fun WalletPaymentRequestEntity.toRecord(): PaymentRequestReplayRecord {
        val storedDirection = PaymentRequestDirection.entries.firstOrNull { it.wireValue == direction }
        val storedNetwork = CoreNetwork.entries.firstOrNull { it.wireName == network }
        val storedState = PaymentRequestReplayState.entries.firstOrNull { it.wireValue == state }
        // A null amount passes, but a stored amount must be positive; paidTxId and paidAtMillis
        // are passed through unchecked.
        if (
            storedDirection == null ||
            storedNetwork == null ||
            storedState == null ||
            !nonce.isLowerHex(16) ||
            !canonicalHash.isLowerHex(32) ||
            amountSompi?.let { it <= 0L } == true ||
            expiresAtMillis <= 0L ||
            admittedAtMillis <= 0L ||
            updatedAtMillis <= 0L
        ) {
            throw PaymentRequestReplayException(PaymentRequestReplayError.InvalidScope)
        }
        return PaymentRequestReplayRecord(
            walletRootId = walletRootId,
            direction = storedDirection,
            identityAddress = identityAddress,
            requestId = requestId,
            nonce = nonce,
            canonicalSignedJsonHash = canonicalHash,
            network = storedNetwork,
            recipientAddress = recipientAddress,
            amountSompi = amountSompi,
            expiresAtMillis = expiresAtMillis,
            state = storedState,
            admittedAtMillis = admittedAtMillis,
            updatedAtMillis = updatedAtMillis,
            paidTxId = paidTxId,
            paidAtMillis = paidAtMillis
        )
    }

    /**
     * Normalized key produced by scope(); together with the direction's wire value it selects one
     * row.
     */
    private data class Scope(
        val walletRootId: String,
        val identityAddress: String,
        val requestId: String
    )
}
