/*
 * Builds the canonical texts, SHA-256 hex hashes and JSON bytes that bind a payment export to
 * ownership proofs for a set of addresses. Inputs are checked before anything is built, and a
 * failed check throws through ownershipFail, mostly with InvalidRequest. Each address goes through
 * publicKeyHex, which proofSetSha256 and encode also use to tie each key to its address. encode
 * recomputes the proof-set hash from the proofs it lists, so a bundle must match its own
 * descriptors.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.protocol.Hex
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaNetwork
import java.security.MessageDigest

object PaymentExportOwnershipCanonical {
    /**
     * Each domain string is the first line of its text, which keeps signing messages, proof sets
     * and address commitments distinct from one another.
     */
    const val signatureDomain: String = "alnemex_payment_export_ownership_v1"
    const val proofSetDomain: String = "alnemex_payment_export_ownership_set_v1"
    const val addressCommitmentDomain: String = "alnemex_payment_export_address_commitment_v1"
    /**
     * Byte cap on the JSON produced by encode; larger output fails with EncodedSizeExceeded.
     */
    const val maximumEncodedBytes: Int = 65536

    fun addressCommitment(address: String, network: KaspaNetwork): String {
        // Called only to validate the address for this network; the returned key is discarded, and
        // invalid input throws.
        publicKeyHex(address, network)
        return sha256Hex(
            listOf(
                addressCommitmentDomain,
                "network=${network.persistedValue()}",
                "address=$address"
            ).joinToString(separator = "\n").toByteArray(Charsets.UTF_8)
        )
    }

    /**
     * Hashes the ordered address and key list. For two descriptors the text has seven lines: the
     * domain, network, proof_count=2, then an address line and a key line for each index.
     */
    fun proofSetSha256(
        descriptors: List<PaymentExportOwnershipKeyDescriptor>,
        network: KaspaNetwork
    ): String {
        // Needs 1 to 16 descriptors, already in ascending address order, with no repeated address
        // or public key; unsorted input is rejected rather than sorted.
        if (
            descriptors.isEmpty() ||
            descriptors.size > 16 ||
            descriptors != descriptors.sortedBy { it.address } ||
            descriptors.map { it.address }.toSet().size != descriptors.size ||
            descriptors.map { it.publicKeyHex }.toSet().size != descriptors.size
        ) {
            ownershipFail(PaymentExportOwnershipFailureCode.InvalidRequest)
        }
        val fields = mutableListOf(
            proofSetDomain,
            "network=${network.persistedValue()}",
            "proof_count=${descriptors.size}"
        )
        // Each key must equal the one derived from its address and be 64 lowercase hex characters,
        // so upper-case hex is refused.
        descriptors.forEachIndexed { index, descriptor ->
            if (
                publicKeyHex(descriptor.address, network) != descriptor.publicKeyHex ||
                !isLowerHex(descriptor.publicKeyHex, 32)
            ) ownershipFail(PaymentExportOwnershipFailureCode.InvalidRequest)
            fields += "proof_${index}_address=${descriptor.address}"
            fields += "proof_${index}_public_key_hex=${descriptor.publicKeyHex}"
        }
        return sha256Hex(fields.joinToString(separator = "\n").toByteArray(Charsets.UTF_8))
    }

    /**
     * Returns the unhashed text to be signed: seven newline-joined lines with no trailing newline.
     */
    fun signingMessage(
        scopeId: String,
        documentSha256: String,
        proofSetSha256: String,
        format: PaymentExportFormat,
        network: KaspaNetwork,
        address: String
    ): String {
        // isLowerHex(x, 32) means exactly 64 characters from 0-9 and a-f.
        if (
            !isLowerHex(scopeId, 32) ||
            !isLowerHex(documentSha256, 32) ||
            !isLowerHex(proofSetSha256, 32)
        ) ownershipFail(PaymentExportOwnershipFailureCode.InvalidRequest)
        publicKeyHex(address, network)
        return listOf(
            signatureDomain,
            "scope_id=$scopeId",
            "document_sha256=$documentSha256",
            "proof_set_sha256=$proofSetSha256",
            "format=${format.persistedValue}",
            "network=${network.persistedValue()}",
            "address=$address"
        ).joinToString(separator = "\n")
    }

    // Only pay-to-pubkey addresses carrying a 32-byte key are accepted.
    fun publicKeyHex(address: String, network: KaspaNetwork): String {
        val decoded = KaspaAddress.decode(address)
        // When decode returns null, the safe call makes the type check fail, so the payload is
        // only read from a decoded PubKey address.
        if (
            !PaymentLedgerCanonical.isOptionalAddress(address, network) ||
            decoded?.type != KaspaAddressType.PubKey ||
            decoded.payload.size != 32
        ) ownershipFail(PaymentExportOwnershipFailureCode.InvalidRequest)
        return Hex.encode(decoded.payload)
    }

    fun encode(bundle: PaymentExportOwnershipBundle): ByteArray {
        val proofs = bundle.proofs.toList()
        // Applies the same count, order and unique-address rules as proofSetSha256; duplicate keys
        // are caught inside that call.
        if (
            !isLowerHex(bundle.scopeId, 32) ||
            !isLowerHex(bundle.documentSha256, 32) ||
            !isLowerHex(bundle.proofSetSha256, 32) ||
            proofs.isEmpty() ||
            proofs.size > 16 ||
            proofs != proofs.sortedBy { it.address } ||
            proofs.map { it.address }.toSet().size != proofs.size
        ) ownershipFail(PaymentExportOwnershipFailureCode.InvalidRequest)
        val descriptors = proofs.map {
            PaymentExportOwnershipKeyDescriptor(it.address, it.publicKeyHex)
        }
        // Recomputing the hash from the listed proofs rejects a bundle whose proofs differ from
        // what its stored proofSetSha256 covers. Signatures must be 64 bytes, which is 128 hex
        // characters.
        if (
            proofSetSha256(descriptors, bundle.network) != bundle.proofSetSha256 ||
            proofs.any { !isLowerHex(it.signatureHex, 64) }
        ) ownershipFail(PaymentExportOwnershipFailureCode.InvalidRequest)
        // Hand-built JSON with a fixed field order and no whitespace, so equal bundles give
        // identical bytes.
        val json = buildString {
            append("{")
            appendField("schema", "alnemex_payment_export_ownership_proof")
            append(",")
            appendField("schema_version", 1L)
            append(",")
            appendField("scope_id", bundle.scopeId)
            append(",")
            appendField("document_sha256", bundle.documentSha256)
            append(",")
            appendField("proof_set_sha256", bundle.proofSetSha256)
            append(",")
            appendField("format", bundle.format.persistedValue)
            append(",")
            appendField("network", bundle.network.persistedValue())
            append(",")
            append("\"proofs\":[")
            proofs.forEachIndexed { index, proof ->
                if (index > 0) append(",")
                append("{")
                appendField("address", proof.address)
                append(",")
                appendField("public_key_hex", proof.publicKeyHex)
                append(",")
                appendField("signature_hex", proof.signatureHex)
                append("}")
            }
            append("]}")
        }.toByteArray(Charsets.UTF_8)
        // The limit is checked against the UTF-8 byte count, not the character count.
        if (json.size > maximumEncodedBytes) {
            ownershipFail(PaymentExportOwnershipFailureCode.EncodedSizeExceeded)
        }
        return json
    }

    fun sha256Hex(data: ByteArray): String =
        Hex.encode(MessageDigest.getInstance("SHA-256").digest(data))

    /**
     * Hashes the UTF-8 bytes of value.
     */
    fun sha256Hex(value: String): String = sha256Hex(value.toByteArray(Charsets.UTF_8))

    /**
     * A negative count always fails, and a count of 0 accepts only the empty string.
     */
    fun isLowerHex(value: String, byteCount: Int): Boolean =
        byteCount >= 0 && value.length == byteCount * 2 && value.all { it in '0'..'9' || it in 'a'..'f' }

    // Values are written verbatim; callers only pass validated hex, addresses and fixed identifiers.
    private fun StringBuilder.appendField(name: String, value: String) {
        append("\"").append(name).append("\":\"").append(value).append("\"")
    }

    /**
     * Numbers are written unquoted, for example "schema_version":1.
     */
    private fun StringBuilder.appendField(name: String, value: Long) {
        append("\"").append(name).append("\":").append(value)
    }
}
