/*
 * Serializes a pending KNS reveal record to a byte array and parses it back, with DataOutputStream
 * and DataInputStream walking one fixed field order. The order is a magic int, the schema version,
 * the record's scalars, the address route, the signed reveal, an optional accepted commit id, and,
 * from schema 2 on, an optional media chain reservation. Each private write helper has a read
 * helper that mirrors it field for field, so a change on one side must be matched on the other.
 * Strings are read as length-prefixed UTF-8, and optional values sit behind a boolean presence
 * flag. Both directions reject buffers over MaximumPlaintextBytes with
 * WalletKnsPendingRevealCodecException.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.profile.KnsProfileFieldKey
import com.alnemex.android.wallet.WalletAddressContext
import com.alnemex.android.wallet.WalletAddressRoute
import com.alnemex.android.wallet.WalletAddressRouteSource
import com.alnemex.android.wallet.WalletAddressSurface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object WalletKnsPendingRevealPayloadCodec {
    const val SchemaVersion = 2
    const val LegacySchemaVersion = 1
    const val MaximumPlaintextBytes = 512 * 1024
    /**
     * Tied to the plaintext cap, so raising MaximumPlaintextBytes raises this bound by the same
     * amount.
     */
    const val MaximumEncryptedPayloadBytes = MaximumPlaintextBytes + 68
    /**
     * Enforced per string by readBoundedString on decode: 384 * 1024 = 393216 bytes, counted in
     * encoded bytes, not characters.
     */
    const val MaximumStringBytes = 384 * 1024

    private const val PayloadMagic = 0x4B50504C

    fun encode(payload: WalletKnsPendingRevealPayload): ByteArray {
        // The version 1 layout has no slot for a reservation, so encoding it as legacy would
        // silently drop the reservation; it is refused instead.
        if (
            payload.schemaVersion == LegacySchemaVersion &&
            payload.mediaChainReservation != null
        ) {
            throw WalletKnsPendingRevealCodecException()
        }
        // The inner use closes, and so flushes, the DataOutputStream before toByteArray reads the
        // buffer; closing a ByteArrayOutputStream leaves its contents readable.
        val encoded = ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { out ->
                out.writeInt(PayloadMagic)
                out.writeInt(payload.schemaVersion)
                out.writeBoundedString(payload.recoveryHandle)
                out.writeBoundedString(payload.state.storageValue)
                out.writeLong(payload.retentionMillis)
                out.writeLong(payload.recoveryExpiresAtMillis)
                out.writeLong(payload.createdAtMillis)
                out.writeLong(payload.updatedAtMillis)
                out.writeBoundedString(payload.operation.wireValue)
                out.writeRoute(payload.route)
                out.writeLong(payload.identitySequence)
                out.writeBoundedString(payload.intentSha256)
                out.writeBoundedString(payload.expectedCommitTransactionId)
                out.writeBoundedString(payload.expectedRevealTransactionId)
                out.writeSignedTransaction(payload.signedReveal)
                out.writeNullableBoundedString(payload.acceptedCommitTransactionId)
                // Only version 2 and later records carry the trailing reservation block; version 1
                // output ends after the accepted commit id.
                if (payload.schemaVersion >= SchemaVersion) {
                    out.writeMediaChainReservation(payload.mediaChainReservation)
                }
            }
            bytes.toByteArray()
        }
        // This is the same bound decode checks first, so any buffer encode returns also passes
        // decode's size gate.
        if (encoded.isEmpty() || encoded.size > MaximumPlaintextBytes) {
            throw WalletKnsPendingRevealCodecException()
        }
        return encoded
    }

    fun decode(encoded: ByteArray): WalletKnsPendingRevealPayload {
        // Size is checked before any parsing. A truncated buffer still fails later, as an
        // EOFException from the DataInputStream reads rather than as the codec exception.
        if (encoded.isEmpty() || encoded.size > MaximumPlaintextBytes) {
            throw WalletKnsPendingRevealCodecException()
        }
        val input = DataInputStream(ByteArrayInputStream(encoded))
        if (input.readInt() != PayloadMagic) {
            throw WalletKnsPendingRevealCodecException()
        }
        // Only versions 1 and 2 are accepted; any other value, including 0 or a negative number,
        // is rejected.
        val schemaVersion = input.readInt()
        if (
            schemaVersion != LegacySchemaVersion &&
            schemaVersion != SchemaVersion
        ) {
            throw WalletKnsPendingRevealCodecException()
        }
        // Named arguments are evaluated in source order, so the order of this argument list is the
        // wire format and must match encode exactly.
        val payload = WalletKnsPendingRevealPayload(
            schemaVersion = schemaVersion,
            recoveryHandle = input.readBoundedString(),
            state = pendingRevealState(input.readBoundedString()),
            retentionMillis = input.readLong(),
            recoveryExpiresAtMillis = input.readLong(),
            createdAtMillis = input.readLong(),
            updatedAtMillis = input.readLong(),
            operation = WalletKnsOperation.fromWireValue(input.readBoundedString())
                ?: throw WalletKnsPendingRevealCodecException(),
            route = input.readRoute(),
            identitySequence = input.readLong(),
            intentSha256 = input.readBoundedString(),
            expectedCommitTransactionId = input.readBoundedString(),
            expectedRevealTransactionId = input.readBoundedString(),
            signedReveal = input.readSignedTransaction(),
            acceptedCommitTransactionId = input.readNullableBoundedString(),
            mediaChainReservation = if (schemaVersion == SchemaVersion) {
                // A version 2 record always holds at least the presence boolean here, even when no
                // reservation was stored.
                input.readMediaChainReservation()
            } else {
                null
            }
        )
        // ByteArrayInputStream reports exactly the unread count, so any trailing byte after the
        // last field rejects the whole record.
        if (input.available() != 0) {
            throw WalletKnsPendingRevealCodecException()
        }
        return payload
    }

    private fun DataOutputStream.writeRoute(route: WalletAddressRoute) {
        writeBoundedString(route.surface.wireValue)
        writeBoundedString(route.requestedContext.wireValue)
        writeBoundedString(route.effectiveContext.wireValue)
        writeBoundedString(route.source.wireValue)
        writeBoundedString(route.address)
        writeBoundedString(route.publicKeyHex)
        writeBoundedString(route.network.wireName)
        writeInt(route.account)
        writeInt(route.chain)
        writeInt(route.index)
    }

    private fun DataInputStream.readRoute(): WalletAddressRoute {
        // All string fields are read before any of them is resolved.
        val surfaceValue = readBoundedString()
        val requestedContextValue = readBoundedString()
        val effectiveContextValue = readBoundedString()
        val sourceValue = readBoundedString()
        val address = readBoundedString()
        val publicKeyHex = readBoundedString()
        val networkValue = readBoundedString()
        // Each wire string must match an entry exactly, or decoding fails. The three ints are read
        // here, after all seven strings, which matches writeRoute's order.
        return WalletAddressRoute(
            surface = WalletAddressSurface.entries
                .firstOrNull { it.wireValue == surfaceValue }
                ?: throw WalletKnsPendingRevealCodecException(),
            requestedContext = WalletAddressContext.entries
                .firstOrNull { it.wireValue == requestedContextValue }
                ?: throw WalletKnsPendingRevealCodecException(),
            effectiveContext = WalletAddressContext.entries
                .firstOrNull { it.wireValue == effectiveContextValue }
                ?: throw WalletKnsPendingRevealCodecException(),
            source = WalletAddressRouteSource.entries
                .firstOrNull { it.wireValue == sourceValue }
                ?: throw WalletKnsPendingRevealCodecException(),
            address = address,
            publicKeyHex = publicKeyHex,
            network = CoreNetwork.entries
                .firstOrNull { it.wireName == networkValue }
                ?: throw WalletKnsPendingRevealCodecException(),
            account = readInt(),
            chain = readInt(),
            index = readInt(),
        )
    }

    /**
     * Writes a single false byte for null. Otherwise it writes true, then eight strings, then the
     * signed commit, in the order readMediaChainReservation expects.
     */
    private fun DataOutputStream.writeMediaChainReservation(
        reservation: WalletKnsPendingRevealMediaChainReservation?,
    ) {
        writeBoolean(reservation != null)
        if (reservation == null) {
            return
        }
        writeBoundedString(reservation.uploadJournalHandle)
        writeBoundedString(reservation.mediaReferenceSha256)
        writeBoundedString(reservation.descriptorSha256)
        writeBoundedString(reservation.providerProofSha256)
        writeBoundedString(reservation.assetId)
        writeBoundedString(reservation.profileFieldKey.rawName)
        writeBoundedString(reservation.immutableMediaUrl)
        writeBoundedString(reservation.chainIntentSha256)
        writeSignedTransaction(reservation.signedCommit)
    }

    /**
     * A false flag returns null with nothing more consumed. An unknown profile field key fails
     * only after the whole block has been read.
     */
    private fun DataInputStream.readMediaChainReservation():
        WalletKnsPendingRevealMediaChainReservation? {
        if (!readBoolean()) {
            return null
        }
        val uploadJournalHandle = readBoundedString()
        val mediaReferenceSha256 = readBoundedString()
        val descriptorSha256 = readBoundedString()
        val providerProofSha256 = readBoundedString()
        val assetId = readBoundedString()
        val profileFieldKeyValue = readBoundedString()
        val immutableMediaUrl = readBoundedString()
        val chainIntentSha256 = readBoundedString()
        val signedCommit = readSignedTransaction()
        val reservation = WalletKnsPendingRevealMediaChainReservation(
            uploadJournalHandle = uploadJournalHandle,
            mediaReferenceSha256 = mediaReferenceSha256,
            descriptorSha256 = descriptorSha256,
            providerProofSha256 = providerProofSha256,
            assetId = assetId,
            profileFieldKey = KnsProfileFieldKey.entries
                .firstOrNull { it.rawName == profileFieldKeyValue }
                ?: throw WalletKnsPendingRevealCodecException(),
            immutableMediaUrl = immutableMediaUrl,
            chainIntentSha256 = chainIntentSha256,
            signedCommit = signedCommit,
        )
        return reservation
    }

    private fun DataOutputStream.writeSignedTransaction(
        value: NativeSignedContextualMessageTransaction,
    ) {
        writeBoundedString(value.transactionHex)
        writeBoundedString(value.payloadHex)
        // toLong keeps the bit pattern, so amounts above Long.MAX_VALUE are stored as negative
        // longs and restored by toULong; for example, 2^63 is written as Long.MIN_VALUE and read
        // back as 2^63.
        writeLong(value.totalInputSompi.toLong())
        writeLong(value.feeSompi.toLong())
        writeLong(value.outputAmountSompi.toLong())
        writeBoolean(value.allowOrphan)
        writeBoundedString(value.transactionModelJson)
        writeNullableBoundedString(value.transactionIdHex)
    }

    /**
     * Reads fields in the same order writeSignedTransaction emits them: two strings, three
     * amounts, the orphan flag, the model JSON and the optional id.
     */
    private fun DataInputStream.readSignedTransaction():
        NativeSignedContextualMessageTransaction = NativeSignedContextualMessageTransaction(
        transactionHex = readBoundedString(),
        payloadHex = readBoundedString(),
        totalInputSompi = readLong().toULong(),
        feeSompi = readLong().toULong(),
        outputAmountSompi = readLong().toULong(),
        allowOrphan = readBoolean(),
        transactionModelJson = readBoundedString(),
        transactionIdHex = readNullableBoundedString(),
    )

    private fun DataInputStream.readBoundedString(): String {
        // The int length prefix is checked before allocation. A negative value, a value over
        // MaximumStringBytes, or one larger than the remaining bytes throws, so a corrupt prefix
        // such as 1000000 never allocates that array.
        val size = readInt()
        if (size < 0 || size > MaximumStringBytes || size > available()) {
            throw WalletKnsPendingRevealCodecException()
        }
        val bytes = ByteArray(size)
        readFully(bytes)
        // Decoding the bytes as a Java String replaces malformed UTF-8 sequences with a
        // replacement character instead of throwing.
        return bytes.toString(Charsets.UTF_8)
    }

    private fun DataInputStream.readNullableBoundedString(): String? {
        // One boolean flag: false means null, true means a length-prefixed string follows.
        if (!readBoolean()) {
            return null
        }
        return readBoundedString()
    }
}
