/*
 * Serializes a media upload journal payload to a bounded binary record and parses it back, using
 * big-endian DataOutputStream and DataInputStream fields in one fixed order. encode first rejects
 * payloads whose schema version and optional chain fields disagree. It then writes a header and
 * the base fields, and for version 2 and up the provider origin plus up to two tagged extensions,
 * the second nested inside the first. decode reads in the same order, picks up each extension only
 * when bytes remain, and requires the input to be fully consumed. Both directions cap the record
 * at 32768 bytes, and bad string lengths, bad UTF-8 and unknown wire values on read surface as
 * codec exceptions.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletAddressContext
import com.alnemex.android.wallet.WalletAddressRoute
import com.alnemex.android.wallet.WalletAddressRouteSource
import com.alnemex.android.wallet.WalletAddressSurface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

internal object WalletKnsMediaUploadJournalPayloadCodec {

    /**
     * Highest version that encode accepts and decode reads; a record with a higher version is
     * reported as UnsupportedSchema rather than as corrupt.
     */
    const val SchemaVersion: Int = 3

    fun encode(payload: WalletKnsMediaUploadJournalPayload): ByteArray {
        // The four chain binding fields are all-or-nothing: any non-null subset short of all four
        // is rejected below.
        val chainFieldsPresent = listOf(
            payload.chainClaimSourceUpdatedAtMillis,
            payload.chainReservationFingerprintSha256,
            payload.expectedCommitTransactionId,
            payload.expectedRevealTransactionId,
        )
        val chainBindingComplete = chainFieldsPresent.all { it != null }
        val chainBindingAnyPresent = chainFieldsPresent.any { it != null }
        // The two progress timestamps form a second all-or-nothing group, allowed only at version
        // 3 and only when the binding group is complete.
        val chainProgressFieldsPresent = listOf(
            payload.chainTicketUpdatedAtMillis,
            payload.chainCompletionUpdatedAtMillis,
        )
        val chainProgressComplete = chainProgressFieldsPresent.all { it != null }
        val chainProgressAnyPresent = chainProgressFieldsPresent.any { it != null }
        // Worked cases: version 1 with a providerOrigin is rejected, version 2 without one is
        // rejected, version 2 with both progress timestamps is rejected because progress needs
        // version 3, and a version 3 ChainPending payload with no binding is rejected. A cleanup
        // acknowledgement without both progress timestamps is also rejected.
        if (
            payload.schemaVersion !in 1..SchemaVersion ||
            (payload.schemaVersion == 1 && payload.providerOrigin != null) ||
            (payload.schemaVersion >= 2 && payload.providerOrigin == null) ||
            (!chainBindingComplete && chainBindingAnyPresent) ||
            (payload.schemaVersion == 1 && chainBindingComplete) ||
            (!chainProgressComplete && chainProgressAnyPresent) ||
            (payload.chainCleanupAcknowledgedAtMillis != null && !chainProgressComplete) ||
            (chainProgressComplete && (payload.schemaVersion < 3 || !chainBindingComplete)) ||
            (
                payload.state == WalletKnsMediaUploadJournalState.ChainPending &&
                    !chainBindingComplete &&
                    payload.schemaVersion >= 3
            )
        ) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        // Closing the DataOutputStream flushes it before toByteArray reads the buffer; closing a
        // ByteArrayOutputStream has no effect, so its bytes are still readable.
        val bytes = ByteArrayOutputStream().use { buffered ->
            DataOutputStream(buffered).use { output ->
                output.writeInt(PayloadMagic)
                // From here on the field order is the wire format; decode reads in exactly this
                // sequence, so any reorder or insertion breaks existing records.
                output.writeInt(payload.schemaVersion)
                output.writeJournalBoundedString(payload.handle)
                output.writeJournalBoundedString(payload.state.storageValue)
                output.writeLong(payload.nextAttemptAtMillis)
                output.writeLong(payload.retainedUntilMillis)
                output.writeLong(payload.createdAtMillis)
                output.writeLong(payload.updatedAtMillis)
                // The descriptor is nested inline, including its own owner route, so its layout is
                // fixed by writeDescriptor and readDescriptor.
                output.writeDescriptor(payload.descriptor)
                output.writeJournalBoundedString(payload.descriptorSha256)
                output.writeLong(payload.descriptorCreatedAtMillis)
                output.writeLong(payload.descriptorExpiresAtMillis)
                output.writeJournalBoundedString(payload.requestId)
                output.writeJournalBoundedString(payload.mediaSha256)
                output.writeInt(payload.width)
                output.writeInt(payload.height)
                output.writeInt(payload.byteCount)
                output.writeRoute(payload.ownerRoute)
                output.writeLong(payload.identitySequence)
                output.writeJournalBoundedString(payload.providerIdempotencyId)
                // Nullable values need a presence flag ahead of the value, since decode reads a
                // boolean first and only then the string or long.
                output.writeJournalNullableBoundedString(payload.authorizationId)
                output.writeNullableLong(payload.authorizedAtMillis)
                output.writeNullableLong(payload.authorizationExpiresAtMillis)
                output.writeJournalNullableBoundedString(payload.providerReceiptId)
                output.writeJournalNullableBoundedString(payload.providerProofSha256)
                output.writeNullableLong(payload.acceptedAtMillis)
                output.writeJournalNullableBoundedString(payload.immutableMediaUrl)
                output.writeJournalNullableBoundedString(payload.chainIntentSha256)
                output.writeJournalNullableBoundedString(payload.pendingRevealHandle)
                output.writeNullableLong(payload.authoritativeNotAcceptedAtMillis)
                // Version 1 records end here. providerOrigin goes through the nullable writer even
                // though validation requires it at version 2 and up, because decode reads it with
                // readNullableBoundedString.
                if (payload.schemaVersion >= 2) {
                    output.writeJournalNullableBoundedString(payload.providerOrigin)
                    if (chainBindingComplete) {
                        // The extension tag lets decode tell a binding block apart from stray
                        // trailing bytes; the non-null assertions hold because
                        // chainBindingComplete was checked.
                        output.writeInt(ChainBindingExtensionMagic)
                        output.writeLong(payload.chainClaimSourceUpdatedAtMillis!!)
                        output.writeJournalBoundedString(payload.chainReservationFingerprintSha256!!)
                        output.writeJournalBoundedString(payload.expectedCommitTransactionId!!)
                        output.writeJournalBoundedString(payload.expectedRevealTransactionId!!)
                        if (chainProgressComplete) {
                            // The completion block is written only inside the binding block,
                            // matching the rule that progress requires a complete binding, so
                            // decode always meets the binding tag first.
                            output.writeInt(ChainCompletionExtensionMagic)
                            output.writeLong(payload.chainTicketUpdatedAtMillis!!)
                            output.writeLong(payload.chainCompletionUpdatedAtMillis!!)
                            output.writeNullableLong(payload.chainCleanupAcknowledgedAtMillis)
                        }
                    }
                }
            }
            buffered.toByteArray()
        }
        // This is the same bound decode applies to its input, so an over-size record is refused
        // when written rather than when read back.
        if (bytes.isEmpty() || bytes.size > 32768) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        return bytes
    }

    fun decode(encoded: ByteArray): WalletKnsMediaUploadJournalPayload {
        // Checked before any read, so an empty or over-size array never reaches the stream.
        if (encoded.isEmpty() || encoded.size > 32768) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        val input = DataInputStream(ByteArrayInputStream(encoded))
        if (input.readInt() != PayloadMagic) throw WalletKnsMediaUploadJournalCodecException()
        val schemaVersion = input.readInt()
        // A newer version gets a distinct failure so callers can tell an unsupported schema from
        // corrupted bytes; zero or negative versions fall through to the codec exception below.
        if (schemaVersion > SchemaVersion) {
            throw WalletKnsMediaUploadJournalException(
                WalletKnsMediaUploadJournalFailure.UnsupportedSchema,
            )
        }
        if (schemaVersion !in MinimumSchemaVersion..SchemaVersion) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        // Named arguments are evaluated in source order, so this list doubles as the read order
        // and must mirror encode's writes. Chain fields start null and are filled only if their
        // extensions follow.
        val base = WalletKnsMediaUploadJournalPayload(
            schemaVersion = schemaVersion,
            handle = input.readBoundedString(),
            state = WalletKnsMediaUploadJournalState.fromStorageValue(input.readBoundedString()),
            nextAttemptAtMillis = input.readLong(),
            retainedUntilMillis = input.readLong(),
            createdAtMillis = input.readLong(),
            updatedAtMillis = input.readLong(),
            descriptor = input.readDescriptor(),
            descriptorSha256 = input.readBoundedString(),
            descriptorCreatedAtMillis = input.readLong(),
            descriptorExpiresAtMillis = input.readLong(),
            requestId = input.readBoundedString(),
            mediaSha256 = input.readBoundedString(),
            width = input.readInt(),
            height = input.readInt(),
            byteCount = input.readInt(),
            ownerRoute = input.readRoute(),
            identitySequence = input.readLong(),
            providerIdempotencyId = input.readBoundedString(),
            authorizationId = input.readNullableBoundedString(),
            authorizedAtMillis = input.readNullableLong(),
            authorizationExpiresAtMillis = input.readNullableLong(),
            providerReceiptId = input.readNullableBoundedString(),
            providerProofSha256 = input.readNullableBoundedString(),
            acceptedAtMillis = input.readNullableLong(),
            immutableMediaUrl = input.readNullableBoundedString(),
            chainIntentSha256 = input.readNullableBoundedString(),
            pendingRevealHandle = input.readNullableBoundedString(),
            authoritativeNotAcceptedAtMillis = input.readNullableLong(),
            providerOrigin = if (schemaVersion >= 2) input.readNullableBoundedString() else null,
            chainClaimSourceUpdatedAtMillis = null,
            chainReservationFingerprintSha256 = null,
            expectedCommitTransactionId = null,
            expectedRevealTransactionId = null,
            chainTicketUpdatedAtMillis = null,
            chainCompletionUpdatedAtMillis = null,
            chainCleanupAcknowledgedAtMillis = null,
        )
        // Extensions carry no length or count; their presence is inferred from leftover bytes,
        // which ByteArrayInputStream reports exactly through available(). At version 1 nothing
        // more is read here, so any leftover fails the final check.
        val withChainBinding = if (schemaVersion >= 2 && input.available() > 0) {
            if (input.readInt() != ChainBindingExtensionMagic) {
                throw WalletKnsMediaUploadJournalCodecException()
            }
            base.copy(
                chainClaimSourceUpdatedAtMillis = input.readLong(),
                chainReservationFingerprintSha256 = input.readBoundedString(),
                expectedCommitTransactionId = input.readBoundedString(),
                expectedRevealTransactionId = input.readBoundedString(),
            )
        } else {
            base
        }
        // A version 2 record never reads a completion block, so bytes after its binding block are
        // rejected below.
        val decoded = if (schemaVersion >= 3 && input.available() > 0) {
            if (input.readInt() != ChainCompletionExtensionMagic) {
                throw WalletKnsMediaUploadJournalCodecException()
            }
            withChainBinding.copy(
                chainTicketUpdatedAtMillis = input.readLong(),
                chainCompletionUpdatedAtMillis = input.readLong(),
                chainCleanupAcknowledgedAtMillis = input.readNullableLong(),
            )
        } else {
            withChainBinding
        }
        // Trailing bytes after the last expected field mean the record does not match its
        // version's layout.
        if (input.available() != 0) throw WalletKnsMediaUploadJournalCodecException()
        val decodedChainFields = listOf(
            decoded.chainClaimSourceUpdatedAtMillis,
            decoded.chainReservationFingerprintSha256,
            decoded.expectedCommitTransactionId,
            decoded.expectedRevealTransactionId,
        )
        val decodedChainBinding = decodedChainFields.all { it != null }
        // The rule applies only from version 3, so a version 2 ChainPending record without a
        // binding block still decodes.
        if (
            decoded.state == WalletKnsMediaUploadJournalState.ChainPending &&
            !decodedChainBinding &&
            schemaVersion >= 3
        ) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        return decoded
    }

    /**
     * Writes the seven strings first and the three ints last; readRoute depends on this order.
     */
    private fun DataOutputStream.writeRoute(route: WalletAddressRoute) {
        writeJournalBoundedString(route.surface.wireValue)
        writeJournalBoundedString(route.requestedContext.wireValue)
        writeJournalBoundedString(route.effectiveContext.wireValue)
        writeJournalBoundedString(route.source.wireValue)
        writeJournalBoundedString(route.address)
        writeJournalBoundedString(route.publicKeyHex)
        writeJournalBoundedString(route.network.wireName)
        writeInt(route.account)
        writeInt(route.chain)
        writeInt(route.index)
    }

    /**
     * Field order must match readDescriptor's argument order exactly, and the route is written
     * inline through writeRoute.
     */
    private fun DataOutputStream.writeDescriptor(descriptor: WalletKnsMediaDescriptor) {
        writeInt(descriptor.version)
        writeJournalBoundedString(descriptor.kind.wireValue)
        writeJournalBoundedString(descriptor.assetId)
        writeJournalBoundedString(descriptor.requestId)
        writeJournalBoundedString(descriptor.mimeType)
        writeInt(descriptor.byteCount)
        writeInt(descriptor.width)
        writeInt(descriptor.height)
        writeJournalBoundedString(descriptor.mediaSha256)
        writeJournalNullableBoundedString(descriptor.replacesMediaSha256)
        writeRoute(descriptor.ownerRoute)
        writeLong(descriptor.identitySequence)
        writeJournalBoundedString(descriptor.nonce)
        writeLong(descriptor.createdAtMillis)
        writeLong(descriptor.expiresAtMillis)
    }

    /**
     * An unknown kind wire value throws at once, before the remaining descriptor fields are read.
     */
    private fun DataInputStream.readDescriptor(): WalletKnsMediaDescriptor =
        WalletKnsMediaDescriptor(
            version = readInt(),
            kind = readBoundedString().let { kindWireValue ->
                WalletKnsMediaKind.entries.firstOrNull { it.wireValue == kindWireValue }
            } ?: throw WalletKnsMediaUploadJournalCodecException(),
            assetId = readBoundedString(),
            requestId = readBoundedString(),
            mimeType = readBoundedString(),
            byteCount = readInt(),
            width = readInt(),
            height = readInt(),
            mediaSha256 = readBoundedString(),
            replacesMediaSha256 = readNullableBoundedString(),
            ownerRoute = readRoute(),
            identitySequence = readLong(),
            nonce = readBoundedString(),
            createdAtMillis = readLong(),
            expiresAtMillis = readLong(),
        )

    private fun DataInputStream.readRoute(): WalletAddressRoute {
        // All string fields are read before any wire value is resolved.
        val surfaceWireValue = readBoundedString()
        val requestedContextWireValue = readBoundedString()
        val effectiveContextWireValue = readBoundedString()
        val sourceWireValue = readBoundedString()
        val address = readBoundedString()
        val publicKeyHex = readBoundedString()
        val networkWireName = readBoundedString()
        // account, chain and index are read inside the constructor call after the wire values
        // resolve, matching the three ints writeRoute emits after its strings. An unknown wire
        // value throws before those ints are consumed.
        return WalletAddressRoute(
            surface = WalletAddressSurface.entries.firstOrNull { it.wireValue == surfaceWireValue }
                ?: throw WalletKnsMediaUploadJournalCodecException(),
            requestedContext = WalletAddressContext.entries
                .firstOrNull { it.wireValue == requestedContextWireValue }
                ?: throw WalletKnsMediaUploadJournalCodecException(),
            effectiveContext = WalletAddressContext.entries
                .firstOrNull { it.wireValue == effectiveContextWireValue }
                ?: throw WalletKnsMediaUploadJournalCodecException(),
            source = WalletAddressRouteSource.entries
                .firstOrNull { it.wireValue == sourceWireValue }
                ?: throw WalletKnsMediaUploadJournalCodecException(),
            address = address,
            publicKeyHex = publicKeyHex,
            network = CoreNetwork.entries.firstOrNull { it.wireName == networkWireName }
                ?: throw WalletKnsMediaUploadJournalCodecException(),
            account = readInt(),
            chain = readInt(),
            index = readInt(),
        )
    }

    private fun DataInputStream.readBoundedString(): String {
        // The length prefix counts UTF-8 bytes, not characters.
        val size = readInt()
        // Checking against available() rejects a length larger than what remains before
        // allocating. For example, a length of 5000 fails the 4096 cap, and a length of 100 with
        // 40 bytes left fails the second test.
        if (size !in 0..MaximumStringBytes || size > available()) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
        val bytes = ByteArray(size)
        readFully(bytes)
        // A decoder set to REPORT throws on malformed or unmappable input instead of substituting
        // replacement characters, and that error becomes a codec exception.
        return try {
            Charsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (error: Throwable) {
            throw WalletKnsMediaUploadJournalCodecException()
        }
    }

    /**
     * A false flag yields null without consuming any further bytes.
     */
    private fun DataInputStream.readNullableBoundedString(): String? =
        if (readBoolean()) readBoundedString() else null

    private fun DataInputStream.readNullableLong(): Long? =
        if (readBoolean()) readLong() else null

    /**
     * Tags for the record start and the two extensions; a mismatch at any of them is treated as
     * corruption.
     */
    private const val PayloadMagic = 0x4B4D4A50
    /**
     * Lowest version decode accepts; encode checks the same lower bound through its range test.
     */
    private const val MinimumSchemaVersion = 1
    private const val ChainBindingExtensionMagic = 0x4B4D4342
    private const val ChainCompletionExtensionMagic = 0x4B4D4343
    /**
     * Per-string cap in encoded bytes, applied by readBoundedString.
     */
    private const val MaximumStringBytes = 4096
}
