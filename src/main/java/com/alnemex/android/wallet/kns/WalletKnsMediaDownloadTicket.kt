/*
 * Holds a media download ticket whose constructor is private, so it is built only through issue,
 * which requires the seal object. hasValidProvenance recomputes trust on demand: it re-validates
 * the descriptor, the handle's canonical UUID form, timestamp ordering, string bounds and hex
 * fields, and rebuilds the reference hash. Descriptor details are read through delegating getters,
 * and toString prints no field values.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.WalletAddressRoute
import java.util.Locale
import java.util.UUID

/**
 * issuanceSeal keeps the issuer passed to issue so hasValidProvenance can confirm by identity that
 * the ticket went through that check.
 */
class WalletKnsMediaDownloadTicket private constructor(
    val uploadJournalHandle: String,
    val issuedAtMillis: Long,
    val journalUpdatedAtMillis: Long,
    val completionUpdatedAtMillis: Long,
    val retainedUntilMillis: Long,
    val providerOrigin: String,
    val immutableMediaUrl: String,
    val providerProofSha256: String,
    val referenceSha256: String,
    val acceptedRevealTransactionId: String,
    private val descriptor: WalletKnsMediaDescriptor,
    private val issuanceSeal: Any,
) {
    val kind get() = descriptor.kind
    val assetId get() = descriptor.assetId
    val byteCount get() = descriptor.byteCount
    val width get() = descriptor.width
    val height get() = descriptor.height
    val mediaSha256 get() = descriptor.mediaSha256
    /**
     * Recomputed through the descriptor on every read rather than stored.
     */
    val descriptorSha256 get() = descriptor.descriptorSha256()
    val ownerRoute: WalletAddressRoute get() = descriptor.ownerRoute
    val identitySequence get() = descriptor.identitySequence

    internal fun hasValidProvenance(): Boolean {
        // Any exception from validateStatic becomes false instead of propagating.
        val descriptorValid = runCatching { descriptor.validateStatic() }.isSuccess
        // The handle must parse as a UUID and equal its lowercase canonical form exactly, so an
        // uppercase UUID or an unparseable string yields false.
        val handleValid = runCatching {
            UUID.fromString(uploadJournalHandle).toString().lowercase(Locale.US)
        }.getOrNull() == uploadJournalHandle
        // The reference joins a fixed prefix, the descriptor hash, the proof hash and the URL with
        // newlines; it must equal referenceSha256.
        val expectedReference = Hashing.sha256Hex(
            "ALNEMEX_KNS_IMAGE_REFERENCE_V1\n${descriptor.descriptorSha256()}\n" +
                "$providerProofSha256\n$immutableMediaUrl"
        )
        // Timestamps need completion ≤ journal update and retention after both issue and update:
        // issued 1000, journal 2000, completion 1500, retained 2500 passes; retained 2000 fails.
        // String limits count UTF-8 bytes, so multibyte characters use up the 2048 faster.
        return issuanceSeal === WalletKnsMediaDownloadTicketIssuanceSeal &&
            descriptorValid &&
            handleValid &&
            issuedAtMillis > 0L &&
            completionUpdatedAtMillis > 0L &&
            completionUpdatedAtMillis <= journalUpdatedAtMillis &&
            retainedUntilMillis > issuedAtMillis &&
            retainedUntilMillis > journalUpdatedAtMillis &&
            providerOrigin == providerOrigin.trim() &&
            providerOrigin.isNotEmpty() &&
            providerOrigin.toByteArray().size <= 2_048 &&
            immutableMediaUrl == immutableMediaUrl.trim() &&
            immutableMediaUrl.isNotEmpty() &&
            immutableMediaUrl.toByteArray().size <= 2_048 &&
            providerProofSha256.isLowerMediaHex(64) &&
            referenceSha256.isLowerMediaHex(64) &&
            acceptedRevealTransactionId.isLowerMediaHex(64) &&
            referenceSha256 == expectedReference
    }

    /**
     * Logging a ticket shows no handle, URL, hashes or descriptor.
     */
    override fun toString(): String = "WalletKnsMediaDownloadTicket(value=[redacted])"

    companion object {
        /**
         * Checks only the issuer's identity; the field contents are checked later by
         * hasValidProvenance.
         */
        fun issue(
            issuer: Any,
            uploadJournalHandle: String,
            issuedAtMillis: Long,
            journalUpdatedAtMillis: Long,
            completionUpdatedAtMillis: Long,
            retainedUntilMillis: Long,
            providerOrigin: String,
            immutableMediaUrl: String,
            providerProofSha256: String,
            referenceSha256: String,
            acceptedRevealTransactionId: String,
            descriptor: WalletKnsMediaDescriptor,
        ): WalletKnsMediaDownloadTicket {
            // Any issuer other than the seal object is reported as a CorruptRecord journal failure
            // before a ticket is built.
            if (issuer !== WalletKnsMediaDownloadTicketIssuanceSeal) {
                journalFail(WalletKnsMediaUploadJournalFailure.CorruptRecord)
            }
            return WalletKnsMediaDownloadTicket(
                uploadJournalHandle = uploadJournalHandle,
                issuedAtMillis = issuedAtMillis,
                journalUpdatedAtMillis = journalUpdatedAtMillis,
                completionUpdatedAtMillis = completionUpdatedAtMillis,
                retainedUntilMillis = retainedUntilMillis,
                providerOrigin = providerOrigin,
                immutableMediaUrl = immutableMediaUrl,
                providerProofSha256 = providerProofSha256,
                referenceSha256 = referenceSha256,
                acceptedRevealTransactionId = acceptedRevealTransactionId,
                descriptor = descriptor,
                issuanceSeal = issuer,
            )
        }
    }
}
