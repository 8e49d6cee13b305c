/*
 * Converts WalletRootMetadata to and from a flat JSON object with one key per field. decode uses
 * the get accessors, so a missing key makes org.json throw JSONException. It then runs
 * validatedFor against the given wallet, which either returns a canonical record that matches that
 * wallet or throws IllegalArgumentException.
 */
package com.alnemex.android.data

import org.json.JSONObject

internal object WalletRootMetadataPayloadJsonCodec {
    fun encode(metadata: WalletRootMetadata): String =
        JSONObject()
            .put("walletRootId", metadata.walletRootId)
            .put("derivationSchemeVersion", metadata.derivationSchemeVersion)
            .put("legacyAddress", metadata.legacyAddress)
            .put("network", metadata.network)
            .put("createdAtMillis", metadata.createdAtMillis)
            .toString()

    fun decode(payload: String, wallet: StoredWallet): WalletRootMetadata =
        JSONObject(payload)
            .run {
                WalletRootMetadata(
                    walletRootId = getString("walletRootId"),
                    derivationSchemeVersion = getInt("derivationSchemeVersion"),
                    legacyAddress = getString("legacyAddress"),
                    network = getString("network"),
                    createdAtMillis = getLong("createdAtMillis"),
                ).validatedFor(wallet)
            }
}
