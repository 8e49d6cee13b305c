/*
 * Wallet signature record with a JSON form that uses snake_case keys. toJson trims every field
 * except the algorithm and lowercases the signer wallet.
 */
package com.alnemex.android.protocol

import org.json.JSONException
import org.json.JSONObject

data class AlneMexGroupsV2Signature(
    val algorithm: String = algorithmName,
    val signerWallet: String,
    val publicKeyHint: String,
    val signatureHex: String
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("algorithm", algorithm)
        .put("signer_wallet", signerWallet.trim().lowercase())
        .put("public_key_hint", publicKeyHint.trim())
        .put("signature_hex", signatureHex.trim())

    companion object {
        const val algorithmName: String = "alnemex-wallet-schnorr-v1"

        // Returns null for null input or when signer_wallet, public_key_hint or signature_hex is
        // missing. Only the algorithm has a default, algorithmName, and the wallet is lowercased
        // as in toJson.
        fun fromJson(json: JSONObject?): AlneMexGroupsV2Signature? {
            json ?: return null
            return AlneMexGroupsV2Signature(
                algorithm = json.cleanString("algorithm") ?: algorithmName,
                signerWallet = json.cleanString("signer_wallet")?.lowercase() ?: return null,
                publicKeyHint = json.cleanString("public_key_hint") ?: return null,
                signatureHex = json.cleanString("signature_hex") ?: return null
            )
        }
    }
}
