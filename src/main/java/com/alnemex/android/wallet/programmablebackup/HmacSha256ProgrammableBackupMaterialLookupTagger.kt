/*
 * Derives 32-byte HMAC-SHA256 lookup tags for programmable backup material from identifiers, using
 * the key from keyProvider. Each public method pairs a field-domain name with its identifiers and
 * passes them to tag. tag serializes them into an unambiguous byte string, fetches the key on
 * every call, and MACs the result.
 */
package com.alnemex.android.wallet.programmablebackup

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import javax.crypto.Mac

internal class HmacSha256ProgrammableBackupMaterialLookupTagger(
    private val keyProvider: ProgrammableBackupMaterialHmacKeyProvider
) : ProgrammableBackupMaterialLookupTagger {

    override fun walletRootTag(walletRootId: String): ByteArray =
        tag(WalletRootField, walletRootId)

    override fun artifactTag(walletRootId: String, artifactId: String): ByteArray =
        tag(ArtifactField, walletRootId, artifactId)

    override fun contractTag(walletRootId: String, contractId: String): ByteArray =
        tag(ContractField, walletRootId, contractId)

    override fun outpointTag(
        walletRootId: String,
        network: ProgrammableBackupMaterialNetwork,
        outpoint: ProgrammableBackupOutpoint
    ): ByteArray = tag(
        OutpointField,
        network.wireValue,
        outpoint.transactionId,
        outpoint.index.toString()
    )

    override fun statusTag(walletRootId: String, status: String): ByteArray =
        tag(StatusField, walletRootId, status)

    /**
     * The MAC input is the ASCII lookup domain with no length prefix, then the field-domain name,
     * then each field, each written as a 4-byte big-endian length plus UTF-8 bytes. The length
     * prefixes keep ("ab","c") and ("a","bc") from producing the same input. Any failure,
     * including a rejected field or a wrong MAC size, is rethrown as
     * ProgrammableBackupMaterialLookupTagException.
     */
    private fun tag(domain: String, vararg fields: String): ByteArray = try {
        val bytes = ByteArrayOutputStream().use { output ->
            DataOutputStream(output).use { stream ->
                // Lookup domain prefix, then each field length-prefixed.
                stream.write(LookupDomain.toByteArray(Charsets.US_ASCII))
                stream.writeTagField(domain)
                fields.forEach { stream.writeTagField(it) }
            }
            output.toByteArray()
        }
        val mac = Mac.getInstance(Algorithm).apply {
            init(keyProvider.getOrCreateKey())
        }
        mac.doFinal(bytes).also {
            if (it.size != TagBytes) error("Invalid HMAC tag size")
        }
    } catch (error: Exception) {
        throw ProgrammableBackupMaterialLookupTagException(error)
    }

    private fun DataOutputStream.writeTagField(value: String) {
        val encoded = value.encodeToByteArray()
        // Each field must be 1 to 256 UTF-8 bytes. For example, outpoint index 0 becomes "0" and
        // is written as 00 00 00 01 followed by 0x30.
        require(encoded.isNotEmpty() && encoded.size <= MaximumFieldBytes) {
            "Invalid lookup-tag field"
        }
        writeInt(encoded.size)
        write(encoded)
    }

    private companion object {
        const val Algorithm = "HmacSHA256"
        const val LookupDomain = "ALNEMEX_PROGRAMMABLE_BACKUP_LOOKUP_V1"
        const val WalletRootField = "wallet_root"
        const val ArtifactField = "artifact"
        const val ContractField = "contract"
        const val OutpointField = "outpoint"
        const val StatusField = "status"
        const val MaximumFieldBytes = 256
        const val TagBytes = 32
    }
}
