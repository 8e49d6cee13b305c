/*
 * Stores a wallet as a flat JSON object; plain decode accepts any long timestamp, while preflight
 * needs a strictly read positive one and reports every failure as
 * SecureWalletRevisionPreflightException.
 */
package com.alnemex.android.data

import org.json.JSONObject

object StoredWalletPayloadJsonCodec : StoredWalletPayloadCodec {
    override fun encode(wallet: StoredWallet): String = JSONObject()
        .put("mnemonic", wallet.mnemonic)
        .put("privateKeyHex", wallet.privateKeyHex)
        .put("publicKeyHex", wallet.publicKeyHex)
        .put("address", wallet.address)
        .put("network", wallet.network)
        .put("createdAtMillis", wallet.createdAtMillis)
        .toString()

    override fun decode(payload: String): StoredWallet {
        val json = JSONObject(payload)
        // getLong can coerce numeric strings or doubles, and zero or negative values are accepted
        // here.
        return decodeRecord(json, json.getLong("createdAtMillis"))
    }

    override fun decodeForRecoveryRevisionPreflight(payload: String): StoredWallet {
        try {
            val json = JSONObject(payload)
            // A null result, or a value such as 0 or -5, fails preflight.
            val revision = json.strictSignedInt64("createdAtMillis")?.takeIf { it > 0 }
                ?: throw SecureWalletRevisionPreflightException()
            return decodeRecord(json, revision)
        } catch (error: SecureWalletRevisionPreflightException) {
            throw error
        } catch (error: Exception) {
            // Parse and missing-field errors are wrapped, with the original error passed along.
            throw SecureWalletRevisionPreflightException(error)
        }
    }

    /**
     * Both decode paths share this field extraction; the passed revision replaces the record's own
     * createdAtMillis.
     */
    private fun decodeRecord(record: JSONObject, revision: Long): StoredWallet =
        StoredWallet(
            mnemonic = record.getString("mnemonic"),
            privateKeyHex = record.getString("privateKeyHex"),
            publicKeyHex = record.getString("publicKeyHex"),
            address = record.getString("address"),
            network = record.getString("network"),
            createdAtMillis = revision
        )
}
